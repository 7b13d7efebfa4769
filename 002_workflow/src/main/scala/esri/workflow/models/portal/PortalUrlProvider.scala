package esri.workflow.models.portal

import scala.concurrent.Future

/**
 * The portal's URLs: the private one for server-to-server calls, the public one as users see it.
 */
trait PortalUrlProvider {
  def getPrivatePortalUrl: Future[String]

  def getPublicPortalUrl: Future[String]
}
