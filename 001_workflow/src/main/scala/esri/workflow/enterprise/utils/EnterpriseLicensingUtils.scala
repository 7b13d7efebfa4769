/*
 * Answers Workflow Manager licensing questions by asking an optional site manager whether the site
 * is ready and which licenses it reports, then keeping the answer in a mutable field. When the
 * cached answer lacks the license being asked about, isLicensed and hasAdvancedLicense query
 * again; a positive answer is kept. A build flag skips the query and grants both licenses. The
 * token argument is not used.
 */
package esri.workflow.enterprise.utils

import com.esri.arcgis.discovery.admin.SiteManager
import esri.workflow.utils.{LicensingUtils, WorkflowBuildInfo}
import javax.inject.{Inject, Singleton}

import play.api.Logger

import scala.concurrent.Future

@Singleton
class EnterpriseLicensingUtils @Inject()(private[this] val maybeSiteManager: Option[SiteManager],
                                         private[this] val buildInfo: WorkflowBuildInfo) extends LicensingUtils {

  private case class LicenseInfo(hasWorkflowLicense: Boolean, hasAdvancedWorkflowLicense: Boolean)

  private val logger = Logger(this.getClass)

  // Cached license state; checked again while a license is still missing
  private var licenseInfo = getLicenseInfo

  /**
   * Yields None when no site manager is injected, when the site is not ready, or when the query
   * throws.
   */
  private def getLicenseInfo = {
    var isLicensedTmp: Option[LicenseInfo] = None
    if (!buildInfo.skipLicenseCheck) {
      logger.debug("Checking license")
      try {
        isLicensedTmp = maybeSiteManager flatMap { sm =>
          logger.trace("Site manager was set.")
          val ready = sm.isSiteReady
          val lm = sm.getLicenseManger
          val workflowLicensed = lm.isWorkflowManagerLicensed
          val advancedLicensed = lm.isWorkflowManagerAdvancedLicensed
          logger.debug(s"Site ready = $ready. Workflow License = $workflowLicensed. Advanced License = $advancedLicensed")
          // A site that is not ready gives None rather than false flags, so the next call queries
          // again.
          if (ready) Some(LicenseInfo(workflowLicensed, advancedLicensed)) else None
        }
      } catch {
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own case to be
        // caught.
        case cnf: NoClassDefFoundError =>
          logger.error("Unable to instantiate license manager")
        case e: Exception =>
          logger.error("Error checking Workflow Manager license")
          logger.debug("Error checking Workflow Manager license. Error: ", e)
      }
    }
    else {
      logger.warn("Skipping license check. This is for internal use only!")
      isLicensedTmp = Some(LicenseInfo(hasWorkflowLicense = true, hasAdvancedWorkflowLicense = true))
    }
    if (!isLicensedTmp.exists(_.hasWorkflowLicense)) {
      logger.error("Workflow Manager is not licensed")
    }
    isLicensedTmp
  }

  override def isLicensed(token: Option[String]): Future[Boolean] = {
    if (!licenseInfo.exists(_.hasWorkflowLicense)) {
      logger.trace("Workflow manager is not licensed so checking again")
      // Replaces the whole cached value, so the advanced flag is refreshed too.
      licenseInfo = getLicenseInfo
    }
    Future.successful(licenseInfo.exists(_.hasWorkflowLicense))
  }

  override def hasAdvancedLicense(token: Option[String]): Future[Boolean] = {
    // Queries again whenever the advanced license is absent, even if the base license is cached,
    // so a site without it is queried on every call.
    if (!licenseInfo.exists(_.hasAdvancedWorkflowLicense)) {
      logger.trace("Workflow manager does not have advanced license so checking again")
      licenseInfo = getLicenseInfo
    }
    Future.successful(licenseInfo.exists(_.hasAdvancedWorkflowLicense))
  }
}
