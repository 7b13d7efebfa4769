package esri.workflow.utils

import scala.concurrent.Future

/**
 * Tells whether this server holds a workflow licence and an advanced one.
 */
trait LicensingUtils {
  def isLicensed(token: Option[String]): Future[Boolean]

  def hasAdvancedLicense(token: Option[String]): Future[Boolean]
}
