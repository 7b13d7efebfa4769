package esri.workflow.models.steps

import esri.workflow.models.rest.PortalType.PortalType
import play.api.libs.json.{Json, OWrites, Reads}

/**
 * A web map item, in a decentralized diagram's args.
 */
case class ExistingMapData(itemId: String, tableAlias: String, portalType: PortalType, portalUrl: Option[String])

/**
 * url is a web map item's URL and name a desktop map's name; a blank name means none.
 */
case class DefineLocationStepArgsDecentralized(url: Option[String], existingData: Option[ExistingMapData], name: String = "",
                                               geometryType: Option[String], userPrompt: Option[String], methodType: Option[String],
                                               isArcade: Option[Boolean], arcadeInput: Option[String], zoomToSearchText: Option[Boolean])

object DefineLocationStepArgsDecentralized {
  private implicit val existingDataReads: Reads[ExistingMapData] = Json.reads
  implicit val reads: Reads[DefineLocationStepArgsDecentralized] = Json.using[Json.WithDefaultValues].reads
}

case class DefineLocationStepArgs(proMapRefId: Option[String], webMapRefId: Option[String], geometryType: Option[String],
                                  userPrompt: Option[String], methodType: Option[String], isArcade: Option[Boolean],
                                  arcadeInput: Option[String], zoomToSearchText: Option[Boolean])

object DefineLocationStepArgs {
  implicit val writes: OWrites[DefineLocationStepArgs] = Json.writes
}
