package esri.workflow.enterprise.utils.distributed

import esri.workflow.WorkflowConstants.IgniteServices
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.enterprise.utils.LocalTimer
import esri.workflow.models.ChangeExtractionMonitor.ExtractMessage
import esri.workflow.models.steps.CheckStatusMessage
import esri.workflow.utils.WorkflowIPUtil
import esri.workflow.utils.distributed.TimerService
import org.apache.ignite.Ignite
import org.apache.ignite.services.{Service, ServiceContext}
import org.apache.pekko.Done
import play.api.Logger

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.language.postfixOps

/**
 * Ignite service proxies are typed by an interface, so remote callers reach the timer only through
 * this trait.
 */
trait IgniteTimerService extends Service {
  /**
    * Removes a timer, preventing the original message from firing
    *
    * @param timerKey key associated with a timer
    * @return CheckStatusMessage if there was a message scheduled at timerKey
    */
  def removeTimer(timerKey: String): Option[CheckStatusMessage]

  /**
    * Checks whether a timer with a given key exists on the node
    *
    * @param timerKey key associated with a timer
    * @return true if the map contains a timer at timerKey
    */
  def containsKey(timerKey: String): Boolean

  /**
    * Schedules a one-time message to fire after [[waitDuration]].
    *
    * @param timerKey key associated with a timer
    * @param actorName name of actor to send message
    * @param message message to send to actor after the specified time
    * @param ctx context containing an authentication token and request id
    * @param waitDuration how long to wait before sending the message to the actor
    * @param forceSetTimer if true, the method will remove and cancel any scheduled messages before scheduling a new one
    * @return Done once a timer is scheduled (may be immediate, or on the next tick, indeterminate)
    */
  def scheduleStatusCheck(timerKey: String, actorName: String, message: CheckStatusMessage,
                          ctx: RequestContext, waitDuration: FiniteDuration = 10 seconds,
                          forceSetTimer: Boolean = false): Done

  /**
    * Schedules a one-time message to fire after [[waitDuration]].
    *
    * @param message message to send to actor after the specified time
    * @param waitDuration how long to wait before sending the message to the actor
    */
  def scheduleExtractChangesStatusCheck(message: ExtractMessage, waitDuration: FiniteDuration = 10 seconds): Unit
}

/**
  * Distributed timer that starts on a per-node basis. Periodically checks the timers map and sends a message to an actor when it expires
  *
  * Schedules a one-time status check. actorName will receive the checkStatusMessage after waitDuration time has elapsed
  */
class IgniteTimer extends LocalTimer with IgniteTimerService {
  /**
   * Only logs. The timer state comes from LocalTimer.
   */
  override def init(serviceContext: ServiceContext): Unit =
    logger.info(s"Initialized service Ignite service ${serviceContext.name()}")

  override def execute(serviceContext: ServiceContext): Unit =
    logger.info(s"Executing Ignite service ${serviceContext.name()}")

  /**
   * Ignite calls this when the service is cancelled on this node. Pending timers are cancelled so
   * they do not fire afterwards.
   */
  override def cancel(serviceContext: ServiceContext): Unit = {
    logger.info(s"Canceling Ignite service ${serviceContext.name()}")

    cancelTimers()
  }

  /**
   * These delegate to LocalTimer's synchronous variants, because a proxied call returns plain
   * values rather than futures.
   */
  def removeTimer(timerKey: String): Option[CheckStatusMessage] =
    removeTimerSync(timerKey)

  def scheduleStatusCheck(timerKey: String, actorName: String, message: CheckStatusMessage,
                          ctx: RequestContext, waitDuration: FiniteDuration = 10 seconds,
                          forceSetTimer: Boolean = false): Done =
    scheduleStatusCheckSync(timerKey, actorName, message, ctx, waitDuration, forceSetTimer)

  def containsKey(timerKey: String): Boolean = containsKeySync(timerKey)
}

class DistributedTimerProxy(ignite: Ignite, ipUtils: WorkflowIPUtil) extends TimerService {
  private val logger: Logger = Logger(this.getClass)

  /**
   * Fetched again on every call. Passing false asks for a non-sticky proxy, so Ignite may route
   * each call to any node running the service.
   */
  private def service: IgniteTimerService = ignite.services.serviceProxy(IgniteServices.timerService, classOf[IgniteTimerService], false)

  /**
   * The service on each node that runs it. A proxy call goes to this node's own service when it has one, while a
   * timer lives only on the node that scheduled it, so finding or replacing a timer asks every node.
   */
  private def everyNodesService: Seq[IgniteTimerService] = ignite.services.serviceDescriptors.asScala.toSeq
    .filter(_.name == IgniteServices.timerService).flatMap(_.topologySnapshot.asScala.collect { case (id, n) if n > 0 => id })
    .map(id => ignite.services(ignite.cluster.forNodeId(id)).serviceProxy[IgniteTimerService](IgniteServices.timerService, classOf[IgniteTimerService], false))

  override def scheduleStatusCheck(timerKey: String, actorName: String, message: CheckStatusMessage,
                                   ctx: RequestContext, waitDuration: FiniteDuration = 10 seconds, forceSetTimer: Boolean = false): Future[Done] = {
    logger.trace(s"DistributedTimeProxy on ${ipUtils.getFQLocalHost}")
    logger.debug(s"Status check scheduled in $waitDuration: $message")
    // The proxy call runs synchronously and blocks until the remote node answers. An error is
    // thrown here instead of being returned as a failed Future. A timer on another node is replaced
    // when forced and kept otherwise.
    if (forceSetTimer) everyNodesService.foreach(_.removeTimer(timerKey))
    Future.successful(if (!forceSetTimer && everyNodesService.exists(_.containsKey(timerKey))) Done
      else service.scheduleStatusCheck(timerKey, actorName, message, ctx, waitDuration, forceSetTimer))
  }

  override def scheduleExtractChangesStatusCheck(message: ExtractMessage, waitDuration: FiniteDuration): Unit = {
    logger.trace(s"DistributedTimeProxy on ${ipUtils.getFQLocalHost}")
    logger.debug(s"Status check scheduled in $waitDuration: $message")
    // Also a blocking remote call, though it returns nothing.
    service.scheduleExtractChangesStatusCheck(message, waitDuration)
  }

  /**
   * The node that set the timer may be another than this one.
   */
  override def removeTimer(timerKey: String): Future[Option[CheckStatusMessage]] =
    Future.successful(everyNodesService.flatMap(_.removeTimer(timerKey)).headOption)

  override def containsKey(timerKey: String): Future[Boolean] = Future.successful(everyNodesService.exists(_.containsKey(timerKey)))
}
