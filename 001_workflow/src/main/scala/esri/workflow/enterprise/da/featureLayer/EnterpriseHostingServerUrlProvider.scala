/*
 * Looks up the hosting server's base URL on the implicit execution context, so each call reads the
 * config store afresh. A site value that is absent or unreadable falls back to configuration. The
 * future fails with PortalException only when neither source gives a URL.
 */
package esri.workflow.enterprise.da.featureLayer

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import esri.workflow.exceptions.PortalException
import javax.inject.{Inject, Singleton}
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * The hosting server's base URL from the site's portal properties, else from `wmx.hostingServerUrl`.
 */
@Singleton
class EnterpriseHostingServerUrlProvider @Inject()(maybeConfigStore: Option[ConfigStore], config: Configuration)
                                                  (implicit ec: ExecutionContext) extends HostingServerUrlProvider {
  private val logger = Logger(this.getClass)

  override def getHostingServerBaseUrl(maybeToken: Option[String], maybePortalUrl: Option[String]): Future[String] = Future {
    val fromSite = maybeConfigStore.flatMap { configStore =>
      // Try swallows any exception from the security config or its properties, and Option turns a
      // null lookup into None, so a broken site gives None rather than a failed future.
      Try(Option(configStore.getSecurityConfig.getPortalProperties.get("hostingServerUrl"))).toOption.flatten.map(_.toString)
    }
    val url = fromSite.orElse(config.getOptional[String]("wmx.hostingServerUrl"))
      .getOrElse(throw PortalException("Unable to determine the hosting server"))
    logger.debug(s"Hosting server url is $url")
    url
  }
}
