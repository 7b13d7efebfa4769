package esri.workflow.utils.distributed

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.ChangeExtractionMonitor.ExtractMessage
import esri.workflow.models.steps.CheckStatusMessage
import org.apache.pekko.Done

import scala.concurrent.Future
import scala.concurrent.duration.{DurationInt, FiniteDuration}

/**
 * Timers for status checks: after the wait, the named step actor gets the message.
 */
trait TimerService {
  def scheduleStatusCheck(timerKey: String, actorName: String, message: CheckStatusMessage, ctx: RequestContext,
                          waitDuration: FiniteDuration = 10.seconds, forceSetTimer: Boolean = false): Future[Done]

  /** Cancels the timer and gives its message, or None. */
  def removeTimer(timerKey: String): Future[Option[CheckStatusMessage]]

  def containsKey(timerKey: String): Future[Boolean]

  /** After the wait, the change extraction monitor gets the message. */
  def scheduleExtractChangesStatusCheck(message: ExtractMessage, waitDuration: FiniteDuration): Unit
}
