/*
 * Args for a desktop mapping step. The decentralized shape, read from JSON, names the project and
 * items by portal item or by name. ProMappingStepArgs, which is only written, points at them
 * through cdrId values and holds arcade-named items as ArcadeProItemInfo. The nested codecs are
 * declared before the outer ones so they are initialized when the macros use them.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.PortalType.PortalType
import esri.workflow.models.rest.diagram.ProItemType
import play.api.libs.json.{Format, Json, OWrites, Reads}

/**
 * Where a desktop project comes from: a portal item or a local path.
 */
object ProjectType extends Enumeration {
  /**
   * Reads only "Portal" or "Local"; any other string gives a JsError.
   */
  val Portal, Local = Value

  implicit val format: Format[ProjectType.Value] = Json.formatEnum(this)
}

/**
 * The backticks let the field use the keyword type, so its JSON key is "type". Nothing here
 * requires path or itemId to be set.
 */
case class ProjectInfoDecentralized(`type`: ProjectType.Value, path: Option[String], itemId: Option[String], itemAlias: Option[String],
                                    portalType: Option[PortalType], portalUrl: Option[String], itemDownloadFilename: Option[String])

/**
 * name and itemType are required, and itemType is read through the ProItemType companion's
 * implicit format.
 */
case class OpenProItemDecentralized(name: String, itemType: ProItemType, isNameArcade: Option[Boolean], repointVersion: Option[Boolean],
                                    resetVersion: Option[Boolean], exportToPortal: Option[Boolean], closeItem: Option[Boolean])

/**
 * Every field is an Option, so {} reads as all None.
 */
case class ProMappingStepArgsDecentralized(projectInfo: Option[ProjectInfoDecentralized], openProItems: Option[Seq[OpenProItemDecentralized]],
                                           proCommands: Option[Seq[String]], activeVersions: Option[Boolean], zoomToLocation: Option[Boolean],
                                           restrictEdits: Option[Boolean], errorInspector: Option[Boolean], userPrompt: Option[String],
                                           closeProProject: Option[Boolean], synchronizeReplica: Option[Boolean],
                                           canComment: Option[Boolean], commentRequired: Option[Boolean])

object ProMappingStepArgsDecentralized {
  private implicit val projectInfoReads: Reads[ProjectInfoDecentralized] = Json.reads
  private implicit val openProItemReads: Reads[OpenProItemDecentralized] = Json.reads
  /**
   * This is declared last because it needs both Reads above it.
   */
  implicit val reads: Reads[ProMappingStepArgsDecentralized] = Json.reads
}

case class ProjectInfo(`type`: ProjectType.Value, path: Option[String], cdrId: Option[String], itemDownloadFilename: Option[String])

/**
 * An item named by an arcade expression.
 */
case class ArcadeProItemInfo(name: String, itemType: ProItemType)

/**
 * isArcade is always written, while arcadeName, cdrId and the flags are left out when they are
 * None.
 */
case class OpenProItem(isArcade: Boolean, arcadeName: Option[ArcadeProItemInfo], cdrId: Option[String], repointVersion: Option[Boolean],
                       resetVersion: Option[Boolean], exportToPortal: Option[Boolean], closeItem: Option[Boolean])

/**
 * The macro writes keys by field name, so activeVersions and proCommands keep their names even
 * though their order differs from the decentralized shape.
 */
case class ProMappingStepArgs(projectInfo: Option[ProjectInfo], openProItems: Option[Seq[OpenProItem]], activeVersions: Option[Boolean],
                              zoomToLocation: Option[Boolean], proCommands: Option[Seq[String]], restrictEdits: Option[Boolean],
                              errorInspector: Option[Boolean], userPrompt: Option[String], closeProProject: Option[Boolean],
                              synchronizeReplica: Option[Boolean], canComment: Option[Boolean], commentRequired: Option[Boolean])

object ProMappingStepArgs {
  private implicit val projectInfoWrites: OWrites[ProjectInfo] = Json.writes
  private implicit val arcadeWrites: OWrites[ArcadeProItemInfo] = Json.writes
  private implicit val openProItemWrites: OWrites[OpenProItem] = Json.writes
  /**
   * Fields that are None are left out of the written JSON.
   */
  implicit val writes: OWrites[ProMappingStepArgs] = Json.writes
}
