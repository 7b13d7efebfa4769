/*
 * Fetches one portal item and decodes it as a PortalItem. getItem first resolves a base URL from
 * the portal type, then requests the item's content endpoint with the optional token.
 */
package esri.workflow.models.portal

import esri.workflow.exceptions.PortalException
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.PortalType.PortalType
import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.{Json, Reads}

import scala.concurrent.{ExecutionContext, Future}

/**
 * url and type are optional, so keys that are missing from the item JSON read as None.
 */
case class PortalItem(id: String, title: String, url: Option[String], `type`: Option[String])

object PortalItem {
  implicit val reads: Reads[PortalItem] = Json.reads
}

/**
 * Reads portal items: from the current portal, the online portal (`wmx.onlinePortalUrl`) or another portal.
 */
@Singleton
class PortalContentClient @Inject()(client: ArcGISClient, portalUrlProvider: PortalUrlProvider, config: Configuration)
                                   (implicit ec: ExecutionContext) extends PortalClient {

  def getItem(itemId: String, portalType: Option[PortalType], portalUrl: Option[String], token: Option[String]): Future[PortalItem] = {
    // Both None and Current fall through to the private portal URL.
    val portal = portalType match {
      case Some(PortalType.ArcGISOnline) => Future.successful(config.get[String]("wmx.onlinePortalUrl"))
      // When the portal type is Other and no URL is given, the future fails before any request is
      // made.
      case Some(PortalType.Other) => portalUrl.map(Future.successful).getOrElse(Future.failed(PortalException(s"No portal URL for item $itemId")))
      case _ => portalUrlProvider.getPrivatePortalUrl
    }
    portal.flatMap(url => client.getJson(s"${url.stripSuffix("/")}/sharing/rest/content/items/$itemId", token)).map(_.as[PortalItem])
  }
}
