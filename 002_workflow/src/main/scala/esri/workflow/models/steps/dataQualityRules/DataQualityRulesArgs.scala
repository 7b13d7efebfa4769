/*
 * Data quality step args: selected sources or an arcade expression, with a JSON format, and
 * withSelectedSources replacing the sources while keeping arcadeSource.
 */
package esri.workflow.models.steps.dataQualityRules

import esri.workflow.utils.DataSourceArgs
import play.api.libs.json.{Json, OFormat}

case class DataQualityRulesArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs[DataQualityRulesArgs] {
  def withSelectedSources(sources: Option[Seq[String]]): DataQualityRulesArgs = copy(selectedSources = sources)
}

object DataQualityRulesArgs {
  implicit val format: OFormat[DataQualityRulesArgs] = Json.format
}
