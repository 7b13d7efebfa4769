/*
 * Resolves the Portal URLs for an ArcGIS Server deployment by reading portal properties from the
 * optional config store. If there is no store, or reading it throws, it falls back to the
 * `wmx.portalUrl` configuration value. If that key is missing too, the result is a failed Future
 * holding a PortalException rather than a constructor error.
 */
package esri.workflow.enterprise.models.portal

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.exceptions.PortalException
import esri.workflow.models.portal.{PortalClient, PortalUrlProvider}
import javax.inject.{Inject, Singleton}
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class EnterprisePortalUrlProvider @Inject()(config: Configuration,
                                            maybeConfigStore: Option[ConfigStore],
                                            implicit val ec: ExecutionContext) extends PortalUrlProvider {
  private implicit val logger: Logger = Logger(classOf[PortalClient])
  /**
   * Being lazy, the warning and the configuration lookup happen only when a fallback is actually
   * taken, and the warning is logged once per successful initialization.
   */
  private lazy val configuredPortalUrl = {
    logger.warn("Unable to access attached ArcGIS Server instance. Falling back to configured portalUrl value")

    val portalUrl = config.getOptional[String]("wmx.portalUrl")
      .getOrElse(throw PortalException(
        "Unable to determine configured portal. Please ensure your Workflow Manager server is federated with a Portal"))

    logger.debug(s"Portal url is $portalUrl")

    portalUrl
  }

  // Falls back to the configured portal URL when there is no config store or reading it fails
  private def getPortalUrlInternal(usePublicUrl: Boolean = false): Future[String] = Future.fromTry {
    // This outer Try captures the PortalException thrown by configuredPortalUrl, so Future.fromTry
    // yields a failed Future instead of throwing.
    Try {
      // Any exception raised while reading the store is caught here and replaced by the configured
      // URL, including the PortalException for null properties.
      Try {
        maybeConfigStore.map { configStore =>
          logger.trace("Getting portal properties from config store")

          val portalProps = configStore.getSecurityConfig.getPortalProperties

          if (portalProps == null) throw PortalException("Current ArcGIS Server is not federated with Portal for ArcGIS")

          logger.trace(s"Portal properties = $portalProps")

          val portalUrl =
            if (usePublicUrl)
              portalProps.get("portalUrl").toString
            else
              portalProps.get("privatePortalUrl").toString

          logger.debug(s"Portal url is $portalUrl")

          portalUrl
        }.getOrElse(configuredPortalUrl)
      }.getOrElse(configuredPortalUrl)
    }
  }

  /**
   * Both URLs are vals, so each is resolved once when the singleton is built and the same Future
   * is returned on every access.
   */
  val getPrivatePortalUrl: Future[String] = getPortalUrlInternal()

  val getPublicPortalUrl: Future[String] = getPortalUrlInternal(usePublicUrl = true)
}
