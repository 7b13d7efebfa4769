package esri.workflow.models.rest.diagram

import play.api.libs.json.{JsObject, JsValue}

/**
 * A step of a workflow diagram and the action it runs.
 */
case class Step(id: String, name: String, action: StepAction) {
  def copyActionArgs(jsArgs: JsValue): Step = copy(action = action.copy(args = Some(jsArgs.as[JsObject])))
}

case class StepAction(actionType: String, args: Option[JsObject])
