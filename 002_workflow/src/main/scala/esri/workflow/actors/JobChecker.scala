package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.utils.JsonHelpers

import scala.concurrent.Future

/**
 * Checks the status of an asynchronous job on a service.
 */
trait JobChecker {
  def logWriter: LogWriter

  def getJobStatus(url: String, ctx: RequestContext): Future[JobStatus]
}

/**
 * The states an asynchronous job reports.
 */
sealed trait JobStatus

object JobStatus {
  case object Pending extends JobStatus
  case object InProgress extends JobStatus
  case object Completed extends JobStatus
  case object Failed extends JobStatus

  val values: Seq[JobStatus] = Seq(Pending, InProgress, Completed, Failed)

  implicit val format: play.api.libs.json.Format[JobStatus] = JsonHelpers.formatByName(values)
}
