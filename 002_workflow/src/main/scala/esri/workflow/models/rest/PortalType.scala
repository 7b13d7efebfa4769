package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * Where a portal item lives: the current portal, the online portal or another portal.
 */
object PortalType extends Enumeration {
  type PortalType = Value

  val Current, ArcGISOnline, Other = Value

  implicit val format: Format[PortalType] = Json.formatEnum(this)
}
