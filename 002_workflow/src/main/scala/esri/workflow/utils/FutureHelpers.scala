package esri.workflow.utils

import scala.concurrent.Future
import scala.util.Try

object FutureHelpers {

  implicit class FutureHelpersImplicits[T](maybeFuture: Try[Future[T]]) {
    /** A failure becomes a failed future; a success is its own future. */
    def tryToFuture: Future[T] = maybeFuture.fold(Future.failed, identity)
  }
}
