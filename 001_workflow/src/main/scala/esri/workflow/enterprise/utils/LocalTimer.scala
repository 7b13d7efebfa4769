/*
 * Keeps one-shot, delayed status-check messages for step actors, keyed by a string, so that a
 * pending check can be replaced, kept, cancelled or queried. Each entry pairs the scheduler's
 * Cancellable with the message it will send. Extraction checks go to a separate actor and are
 * never stored.
 */
package esri.workflow.enterprise.utils

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.ChangeExtractionMonitor._
import esri.workflow.models.JobActionExecutor
import esri.workflow.models.steps.{CheckStatusMessage, StepFactory}
import esri.workflow.utils.WorkflowIPUtil
import esri.workflow.utils.inject.GlobalContext
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.{ActorSystem, Cancellable}
import play.api.Logger

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.jdk.CollectionConverters._

abstract class LocalTimer() {

  /**
   * Each getter looks its service up from the global injector on every call, and nothing is
   * cached.
   */
  private[utils] def getStepFactory = GlobalContext.injector.instanceOf(classOf[StepFactory])
  private[utils] def getActorSystem = GlobalContext.injector.instanceOf[ActorSystem]
  private[utils] def getExecutionContext = GlobalContext.injector.instanceOf[ExecutionContext]
  private[utils] def getJobActionExecutor = GlobalContext.injector.instanceOf[JobActionExecutor]
  private[utils] def getIPUtils: WorkflowIPUtil = GlobalContext.injector.instanceOf[WorkflowIPUtil]
  private[utils] def getChangeExtractorActor: ActorRef[ExtractMessage] = GlobalContext.injector.instanceOf[ChangeExtractionMonitorFactory].changeExtractionMonitor

  protected val logger = Logger(this.getClass)

  /**
   * The Java map gives atomic put and computeIfAbsent. The Scala view below wraps this same map,
   * so both see every write.
   */
  private val underlyingTimersImpl = new ConcurrentHashMap[String, TimerPair]()

  import scala.collection.concurrent
  private val timers: concurrent.Map[String, TimerPair] = underlyingTimersImpl.asScala

  protected def cancelTimers(): Unit = {
    timers.keys.map(key => timers.remove(key).map(_.cancellable.cancel()))
  }

  protected def scheduleStatusCheckSync(timerKey: String,
                                   actorName: String,
                                   message: CheckStatusMessage,
                                   ctx: RequestContext,
                                   waitDuration: FiniteDuration = 10.seconds,
                                   forceSetTimer: Boolean = false): Done = {

    logger.trace("LocalTimerServiceImpl on " + getIPUtils.getFQLocalHost)

    // When forced, the new timer is scheduled and stored first, and then any displaced timer is
    // cancelled. put returns null if the key was new.
    if(forceSetTimer) {
      Option(underlyingTimersImpl.put(timerKey, TimerPair(scheduleMessage(actorName, waitDuration, message), message))).foreach(_.cancellable.cancel())
    }
    else {
      // Otherwise, if the key already has a timer, nothing is scheduled and the incoming message
      // is dropped.
      underlyingTimersImpl.computeIfAbsent(timerKey, (_) => TimerPair(scheduleMessage(actorName, waitDuration, message), message))
    }
    Done
  }

  /**
   * Returns the cancelled timer's message, or None if there is no entry. Nothing here removes an
   * entry when its timer fires.
   */
  protected def removeTimerSync(timerKey: String): Option[CheckStatusMessage] = {
    timers.remove(timerKey)
      .map((timerData: TimerPair) => {
        timerData.cancellable.cancel()
        timerData.message
      })
  }

  protected def containsKeySync(timerKey: String) = timers.contains(timerKey)

  /**
   * The Cancellable is discarded, so this check cannot be cancelled or replaced.
   */
  def scheduleExtractChangesStatusCheck(message: ExtractMessage, waitDuration: FiniteDuration = 10.seconds): Unit = {
    implicit val ec = getExecutionContext
    val actorRef = getChangeExtractorActor
    getActorSystem.scheduler.scheduleOnce(waitDuration) {
      actorRef ! message
    }
  }

  private def scheduleMessage(actorName: String, waitDuration: FiniteDuration, message: CheckStatusMessage): Cancellable = {
    implicit val ec = getExecutionContext
    val actorRef = getStepFactory.getStepActor(actorName)
    // The step actor is resolved now, but the sender is read from the executor when the timer
    // fires.
    getActorSystem.scheduler.scheduleOnce(waitDuration){
      actorRef ! message.withSender(getJobActionExecutor.callbackActor)
    }
  }

  private case class TimerPair(cancellable: Cancellable, message: CheckStatusMessage)
}
