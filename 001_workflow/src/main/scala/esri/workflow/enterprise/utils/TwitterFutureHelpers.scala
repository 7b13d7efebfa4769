/*
 * Bridges a future to the other library by completing a fresh promise from the source's outcome,
 * so a value or an exception passes through unchanged.
 */
package esri.workflow.enterprise.utils

import com.twitter.util.{Return, Throw, Future => TwitterFuture, Promise => TwitterPromise}

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

/**
 * Conversions between Scala and Twitter futures. A failure stays a failure in both directions.
 */
object TwitterFutureHelpers {

  implicit class ScalaFutureToTwitter[T](future: Future[T]) {
    def asTwitter(implicit ec: ExecutionContext): TwitterFuture[T] = {
      val promise = TwitterPromise[T]()
      // The callback runs on the given execution context, and the returned Twitter promise stays
      // pending until the Scala future completes.
      future.onComplete {
        case Success(value) => promise.setValue(value)
        case Failure(e)     => promise.setException(e)
      }
      promise
    }
  }

  implicit class TwitterFutureToScala[T](future: TwitterFuture[T]) {
    def asScala: Future[T] = {
      val promise = Promise[T]()
      future.respond {
        case Return(value) => promise.success(value)
        case Throw(e)      => promise.failure(e)
      }
      promise.future
    }
  }
}
