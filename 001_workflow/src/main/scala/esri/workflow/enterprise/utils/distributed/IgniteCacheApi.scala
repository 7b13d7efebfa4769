/*
 * Adapts a string-keyed Ignite cache to Play's asynchronous cache interface, turning each Ignite
 * async call into a Scala future through the helper conversions. Writes with a finite expiration
 * go through a cache view whose entries expire a fixed time after creation, while an infinite
 * duration writes to the cache unchanged. getOrElseUpdate reads first and computes a value only on
 * a miss.
 */
package esri.workflow.enterprise.utils.distributed

import esri.workflow.enterprise.utils.distributed.IgniteFutureHelpers._
import org.apache.ignite.IgniteCache
import org.apache.pekko.Done
import play.api.Logger
import play.api.cache.AsyncCacheApi

import java.util.concurrent.TimeUnit
import javax.cache.expiry.CreatedExpiryPolicy
import scala.concurrent.duration.Duration
import scala.concurrent.{ ExecutionContext, Future }
import scala.reflect.ClassTag

class IgniteCacheApi(igniteCache: IgniteCache[String, Any])(implicit val ec: ExecutionContext) extends AsyncCacheApi {

  private val logger: Logger = Logger(this.getClass)

  /**
   * For example, a 5-minute expiration becomes a 300000 ms created-expiry policy, while
   * Duration.Inf is not finite and keeps the plain cache.
   */
  private def cacheWithExpiry(expiration: Duration) = {
    if (expiration.isFinite) {
      igniteCache.withExpiryPolicy(new CreatedExpiryPolicy(new javax.cache.expiry.Duration(TimeUnit.MILLISECONDS, expiration.toMillis)))
    } else {
      igniteCache
    }
  }

  override def set(key: String, value: Any, expiration: Duration): Future[Done] = {
    cacheWithExpiry(expiration).putAsync(key, value).toScalaFuture.map(_ => Done)
  }

  override def remove(key: String): Future[Done] = {
    igniteCache.removeAsync(key).toScalaFuture.map(_ => Done)
  }

  override def getOrElseUpdate[A: ClassTag](key: String, expiration: Duration)(orElse: => Future[A]): Future[A] = {
    for {
      oldVal <- igniteCache.getAsync(key).toScalaFuture
      // A null from getAsync marks a miss; only then is orElse evaluated.
      newVal <- if (oldVal == null) {
        orElse.flatMap { x =>
          // putIfAbsent leaves a value stored by another caller in place, yet this caller still
          // returns its own computed x rather than the stored one.
          cacheWithExpiry(expiration).putIfAbsentAsync(key, x).toScalaFuture.map { wasAdded =>
            if (!wasAdded) {
              logger.debug("Duplicate value computed for cache and discarded.")
            }
            x
          }
        }
      } else {
        Future.successful(oldVal)
      }
    } yield {
      newVal.asInstanceOf[A]
    }
  }

  override def get[T: ClassTag](key: String): Future[Option[T]] = {
    igniteCache.getAsync(key).toScalaFuture.map {
      // The ClassTag turns this into a runtime class check; a missing key yields null, which also
      // falls to the next case and is logged as a type error.
      case t: T => Some(t)
      case _    =>
        logger.error(s"Unable to deserialize $key to the proper type: ${implicitly[ClassTag[T]].runtimeClass}")
        None
    }
  }

  override def removeAll(): Future[Done] = {
    igniteCache.removeAllAsync().toScalaFuture.map(_ => Done)
  }

}
