package esri.workflow.utils.arcgisClient

import javax.net.ssl.X509TrustManager
import scala.concurrent.Future
import scala.util.Try

/**
 * The trust managers for the platform's own certificates.
 */
trait ArcGISCertificateReader {
  def getArcgisTrustManagers: Future[Seq[X509TrustManager]]

  /** The managers already loaded, if loading has finished. */
  def getPreloadedArcGISTrustManagers: Option[Try[Seq[X509TrustManager]]]
}
