package esri.workflow.enterprise.utils.arcgisClient

import com.twitter.concurrent.AsyncSemaphore
import esri.workflow.enterprise.utils.TwitterFutureHelpers._
import esri.workflow.utils.arcgisClient.WSConcurrencyLimiter

import javax.inject.{Inject, Singleton}
import play.api.libs.ws._
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class EnterpriseWSConcurrencyLimiter @Inject()(config: Configuration, implicit private val ec: ExecutionContext) extends WSConcurrencyLimiter {
  private val logger: Logger = Logger(this.getClass)
  /**
   * With no setting, at most 85 requests run at once and up to 8000 more wait for a permit.
   */
  private val concurrentCount = config.getOptional[Int]("wmx.concurrency.activeConnectionLimit").getOrElse(85)
  private val queuedCount = config.getOptional[Int]("wmx.concurrency.queuedConnectionLimit").getOrElse(8000)

  /**
   * Every request sent through the wrapped executor passes through handleRequest, so the limit
   * covers all calls made with this filter.
   */
  override def apply(executor: WSRequestExecutor): WSRequestExecutor = WSRequestExecutor(request => handleRequest(executor, request))

  //number of active connections currently allowed
  lazy private val sem = initializeSemaphore(concurrentCount, queuedCount)

  /**
    * Initializes the semaphore required for limiting concurrent requests in a non-blocking manner
    *
    * @param concurrentCount number of permits for concurrent connections
    * @param queuedCount number of permits for queued connections
    * @return newly created semaphore
    */
  protected[arcgisClient] def initializeSemaphore(concurrentCount: Int, queuedCount: Int) = {
    logger.debug(s"Initializing concurrency limiter. Concurrent connections allowed = ${concurrentCount}, queued connections allowed = ${queuedCount}")
    new AsyncSemaphore(concurrentCount, queuedCount)
  }

  /**
    * Handles the request once a permit of the semaphore is available.
    *
    * @param executor request executor
    * @param request request to execute
    * @return Future containing a StandaloneWSResponse
    */
  protected[arcgisClient] def handleRequest(executor: WSRequestExecutor, request: StandaloneWSRequest): Future[StandaloneWSResponse] = {
    logger.trace(s"Trying to acquire lock for ${request.method} ${request.url}")

    // The permit is held until the returned Twitter future completes. When queuedCount callers are
    // already waiting, AsyncSemaphore fails the call instead of queuing it.
    val tf = sem.acquireAndRun{
      logger.trace(s"Acquired lock. Remaining = ${sem.numPermitsAvailable}")

      executor(request).asTwitter
    }

    // Converted back so callers get a Scala Future.
    tf.asScala
  }
}
