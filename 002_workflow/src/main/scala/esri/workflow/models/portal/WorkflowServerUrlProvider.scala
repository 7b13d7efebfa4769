package esri.workflow.models.portal

import scala.concurrent.{ExecutionContext, Future}

/**
 * Finds the workflow server that the portal lists among its servers.
 */
abstract class WorkflowServerUrlProvider()(implicit val ec: ExecutionContext) {
  def getWorkflowServerUrlInternal(token: String, portalSecret: String): Future[Option[String]]
}
