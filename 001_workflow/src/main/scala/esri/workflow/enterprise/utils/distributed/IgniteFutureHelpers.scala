package esri.workflow.enterprise.utils.distributed

import org.apache.ignite.lang.IgniteFuture

import scala.concurrent.{ Future, Promise }
import scala.util.Try

object IgniteFutureHelpers {

  implicit class IgniteFutureUtils[T](igniteFuture: IgniteFuture[T]) {

    def toScalaFuture: Future[T] = {
      val promise = Promise[T]()
      // Try turns an exception from get into a failed Scala future instead of throwing on the
      // listener thread.
      igniteFuture.listen(k => promise.tryComplete(Try(k.get())))
      promise.future
    }
  }

  implicit class IgniteFutureVoidUtils(igniteFuture: IgniteFuture[Void]) {

    def toScalaFuture: Future[Unit] = {
      val promise = Promise[Unit]()
      // Try turns an exception from get into a failed Scala future, so a failed put or
      // remove-all is not taken as done.
      igniteFuture.listen(k => promise.complete(Try(k.get()).map(_ => ())))
      promise.future
    }
  }

}
