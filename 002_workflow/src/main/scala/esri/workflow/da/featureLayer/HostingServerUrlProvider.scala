package esri.workflow.da.featureLayer

import scala.concurrent.Future

/**
 * The base URL of the portal's hosting server.
 */
trait HostingServerUrlProvider {
  def getHostingServerBaseUrl(maybeToken: Option[String], maybePortalUrl: Option[String]): Future[String]
}
