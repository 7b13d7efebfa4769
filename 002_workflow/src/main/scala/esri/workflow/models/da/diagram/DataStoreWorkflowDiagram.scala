package esri.workflow.models.da.diagram

import esri.workflow.models.da.AttributesRecord
import play.api.libs.json._

/**
 * A workflow diagram, kept whole; version 0 is a draft.
 */
case class DataStoreWorkflowDiagram(attributes: JsObject) extends AttributesRecord {
  def diagramVersion: Int = (attributes \ "diagramVersion").asOpt[Int].getOrElse(0)
}

object DataStoreWorkflowDiagram {
  implicit val format: Format[DataStoreWorkflowDiagram] = AttributesRecord.format(DataStoreWorkflowDiagram(_))

  /** A step lookup record for each step of the diagram. */
  def getStepLookupInfo(diagram: DataStoreWorkflowDiagram): Seq[JsObject] =
    (diagram.attributes \ "steps").asOpt[Seq[JsObject]].getOrElse(Nil).map { step =>
      Json.obj("attributes" -> Json.obj(
        "diagramId" -> (diagram.attributes \ "diagramId").asOpt[String],
        "diagramVersion" -> diagram.diagramVersion,
        "stepId" -> (step \ "id").asOpt[String],
        "stepName" -> (step \ "name").asOpt[String]))
    }
}
