package esri.workflow.utils

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object FutureHelpers {

  /** Runs f on the items one after another, each once the future of the previous one has completed. */
  def seqFutures[A, B](items: Seq[A])(f: A => Future[B])(implicit ec: ExecutionContext): Future[Seq[B]] =
    items.foldLeft(Future.successful(Vector.empty[B])) { (done, item) => done.flatMap(results => f(item).map(results :+ _)) }

  implicit class FutureHelpersImplicits[T](maybeFuture: Try[Future[T]]) {
    /** A failure becomes a failed future; a success is its own future. */
    def tryToFuture: Future[T] = maybeFuture.fold(Future.failed, identity)
  }
}
