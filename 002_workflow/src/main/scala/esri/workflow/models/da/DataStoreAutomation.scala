package esri.workflow.models.da

import esri.workflow.models.rest.AutomationType.AutomationType
import play.api.libs.json.{Format, JsObject, Json, Reads}

/**
 * An automation that creates jobs from a job template (associatedId), as the automations table holds it.
 */
case class DataStoreAutomation(automationId: String, automationType: AutomationType, associatedId: String, createdBy: String)

object DataStoreAutomation {
  implicit val reads: Reads[DataStoreAutomation] = Json.reads
}

/**
 * An automation's whole record.
 */
case class DataStoreAutomationDetails(attributes: JsObject) extends AttributesRecord

object DataStoreAutomationDetails {
  implicit val format: Format[DataStoreAutomationDetails] = AttributesRecord.format(DataStoreAutomationDetails(_))
}
