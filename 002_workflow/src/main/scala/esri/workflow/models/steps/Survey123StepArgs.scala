/*
 * Survey step args: the read shape names the survey by id, name and portal, and the written shape
 * names it by surveyRefId.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.PortalType.PortalType
import play.api.libs.json.{Json, OWrites, Reads}

/**
 * surveyId, name and portalType are required; portalUrl may be absent.
 */
case class Survey123StepArgsDecentralized(surveyId: String, name: String, portalType: PortalType, portalUrl: Option[String],
                                          surveyMode: Option[String], surveyRecordType: Option[String],
                                          relationshipType: Option[String], isExpandedView: Option[Boolean])

object Survey123StepArgsDecentralized {
  implicit val reads: Reads[Survey123StepArgsDecentralized] = Json.reads
}

case class Survey123StepArgs(surveyRefId: String, surveyMode: Option[String], surveyRecordType: Option[String],
                             relationshipType: Option[String], isExpandedView: Option[Boolean])

object Survey123StepArgs {
  implicit val writes: OWrites[Survey123StepArgs] = Json.writes
}
