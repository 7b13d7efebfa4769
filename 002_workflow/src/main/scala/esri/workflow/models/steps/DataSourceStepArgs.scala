/*
 * Args for steps that act on data sources, each naming selected sources or an arcade expression.
 * The four classes that implement DataSourceArgs let generic code replace the selected sources and
 * get back the same concrete type. SetVersionArgs names a single dataSource instead.
 */
package esri.workflow.models.steps

import esri.workflow.utils.DataSourceArgs
import play.api.libs.json.{Json, OFormat, Reads}

case class SetVersionArgs(dataSource: Option[String], arcadeSource: Option[String])

object SetVersionArgs {
  /**
   * A missing or null key reads as None, and a None field is left out when written.
   */
  implicit val format: OFormat[SetVersionArgs] = Json.format
}

case class CreateVersionArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs[CreateVersionArgs] {
  /**
   * copy keeps arcadeSource as it is, and passing None clears the sources.
   */
  def withSelectedSources(sources: Option[Seq[String]]): CreateVersionArgs = copy(selectedSources = sources)
}

object CreateVersionArgs {
  /**
   * The implicit format also serves readDecentralizedDiagramArgs, because both shapes are the
   * same.
   */
  implicit val format: OFormat[CreateVersionArgs] = Json.format

  /** Decentralized diagrams write these args in the same form. */
  val readDecentralizedDiagramArgs: Reads[CreateVersionArgs] = format
}

case class ReconcileAndPostArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs[ReconcileAndPostArgs] {
  def withSelectedSources(sources: Option[Seq[String]]): ReconcileAndPostArgs = copy(selectedSources = sources)
}

object ReconcileAndPostArgs {
  implicit val format: OFormat[ReconcileAndPostArgs] = Json.format
}

case class CreateReplicaArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs[CreateReplicaArgs] {
  def withSelectedSources(sources: Option[Seq[String]]): CreateReplicaArgs = copy(selectedSources = sources)
}

object CreateReplicaArgs {
  implicit val format: OFormat[CreateReplicaArgs] = Json.format
}

case class ClaimVersionArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs[ClaimVersionArgs] {
  def withSelectedSources(sources: Option[Seq[String]]): ClaimVersionArgs = copy(selectedSources = sources)
}

object ClaimVersionArgs {
  implicit val format: OFormat[ClaimVersionArgs] = Json.format
}
