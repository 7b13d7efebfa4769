/*
 * Two shapes of advanced assignment args. The decentralized shape, read from JSON, names the layer
 * by portal item; AdvancedAssignmentArgs, which is only written, names it by data reference id.
 * The nested codecs are private implicits declared before the outer one, because vals in an object
 * initialize in order and a later one would still be null when the macro-built codec uses it.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.PortalType.PortalType
import play.api.libs.json.{JsValue, Json, OWrites, Reads}

/**
 * A feature layer table of a spatial data source, in a decentralized diagram's args.
 */
case class ExistingSpatialData(itemId: String, tableAlias: String, portalType: PortalType, portalUrl: Option[String],
                               layerId: String, linkId: String)

/**
 * A missing or null existingData reads as None.
 */
case class SpatialDataDecentralized(assignedType: String, existingData: Option[ExistingSpatialData])

/**
 * userDefinedAssignmentOptions stays raw JSON and is passed on without being checked.
 */
case class AdvancedAssignmentArgsDecentralized(assignmentMethod: String, userDefinedAssignmentOptions: Option[JsValue],
                                               spatialData: Option[SpatialDataDecentralized], userPrompt: Option[String],
                                               forceGroupAssignment: Option[Boolean], automaticallySwitchAssignment: Option[Boolean],
                                               canComment: Option[Boolean], commentRequired: Option[Boolean])

object AdvancedAssignmentArgsDecentralized {
  private implicit val existingDataReads: Reads[ExistingSpatialData] = Json.reads
  private implicit val spatialDataReads: Reads[SpatialDataDecentralized] = Json.reads
  implicit val reads: Reads[AdvancedAssignmentArgsDecentralized] = Json.reads
}

/**
 * A feature layer table by its data reference id.
 */
case class FeatureLayerTableDefinition(dataRefId: String, layerId: Int, linkId: String)

case class SpatialAssignmentOptions(assignedType: String, featureLayerTableDefinition: Option[FeatureLayerTableDefinition])

case class AdvancedAssignmentArgs(assignmentMethod: String, userDefinedAssignmentOptions: Option[JsValue],
                                  spatialData: Option[SpatialAssignmentOptions], userPrompt: Option[String],
                                  forceGroupAssignment: Option[Boolean], automaticallySwitchAssignment: Option[Boolean],
                                  canComment: Option[Boolean], commentRequired: Option[Boolean])

object AdvancedAssignmentArgs {
  private implicit val tableWrites: OWrites[FeatureLayerTableDefinition] = Json.writes
  private implicit val optionsWrites: OWrites[SpatialAssignmentOptions] = Json.writes
  /**
   * Json.writes leaves out fields that are None rather than writing null.
   */
  implicit val writes: OWrites[AdvancedAssignmentArgs] = Json.writes
}
