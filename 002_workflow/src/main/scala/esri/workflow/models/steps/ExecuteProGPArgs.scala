/*
 * Args for a desktop geoprocessing step. The decentralized shape, read from JSON, gives the
 * toolbox as plain text. The written shape instead says where the toolbox comes from, through
 * flags, a path and reference ids.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, JsValue, Json, OWrites, Reads}

/**
 * Where a desktop geoprocessing tool's toolbox comes from: the system toolboxes or another path.
 */
object ProToolboxType extends Enumeration {
  /**
   * Read and written by name, so any other string fails to read.
   */
  val System, Other = Value

  implicit val format: Format[ProToolboxType.Value] = Json.formatEnum(this)
}

/**
 * toolboxType, toolName and toolbox are required, and a missing one fails the Reads.
 */
case class ExecuteProGPArgsDecentralized(prompt: Option[String], toolboxType: ProToolboxType.Value, toolName: String,
                                         visible: Option[Boolean], parameters: Option[JsValue], stepReturnValue: Option[String],
                                         isGPLogAttached: Option[Boolean], gpLogAttachmentFolder: Option[String], toolbox: String)

object ExecuteProGPArgsDecentralized {
  implicit val reads: Reads[ExecuteProGPArgsDecentralized] = Json.reads
}

/**
 * useSavedToolbox and otherToolbox are plain Booleans, so they are always written, even when
 * false.
 */
case class ExecuteProGPArgs(prompt: Option[String], toolboxType: ProToolboxType.Value, toolName: String, visible: Option[Boolean],
                            parameters: Option[JsValue], stepReturnValue: Option[String], isGPLogAttached: Option[Boolean],
                            gpLogAttachmentFolder: Option[String], useSavedToolbox: Boolean, otherToolbox: Boolean,
                            otherToolboxPath: Option[String], savedToolboxRefId: Option[String], systemToolboxRefId: Option[String])

object ExecuteProGPArgs {
  implicit val writes: OWrites[ExecuteProGPArgs] = Json.writes
}
