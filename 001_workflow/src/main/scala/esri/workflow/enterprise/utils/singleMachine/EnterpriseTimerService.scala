/*
 * Adapts the synchronous timer operations inherited from LocalTimer to the asynchronous
 * TimerService interface: each override runs its sync counterpart on the calling thread and wraps
 * the result in an already-completed Future.
 */
package esri.workflow.enterprise.utils.singleMachine

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.enterprise.utils.LocalTimer
import esri.workflow.models.steps.CheckStatusMessage
import esri.workflow.utils.distributed.TimerService
import org.apache.pekko.Done

import scala.concurrent.Future
import scala.concurrent.duration.{DurationInt, FiniteDuration}

/**
 * Enterprise implementation of TimerService
 */
class EnterpriseTimerService extends LocalTimer with TimerService {

  /**
   * The sync call finishes before the Future is built, so an exception from it reaches the caller
   * directly rather than as a failed Future.
   */
  override def scheduleStatusCheck(timerKey: String, actorName: String, message: CheckStatusMessage, ctx: RequestContext, waitDuration: FiniteDuration = 10.seconds, forceSetTimer: Boolean = false): Future[Done] = {
    Future.successful(scheduleStatusCheckSync(timerKey, actorName, message, ctx, waitDuration, forceSetTimer))
  }

  override def removeTimer(timerKey: String): Future[Option[CheckStatusMessage]] = {
    Future.successful(removeTimerSync(timerKey))
  }

  override def containsKey(timerKey: String): Future[Boolean] = {
    Future.successful(containsKeySync(timerKey))
  }

}
