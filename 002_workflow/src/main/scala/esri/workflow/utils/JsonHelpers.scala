package esri.workflow.utils

import esri.workflow.exceptions.WorkflowJsonException
import play.api.Logger
import play.api.libs.json._
import play.api.libs.ws.WSResponse

object JsonHelpers {

  /** Reads and writes each value as its name (its toString). */
  def formatByName[T](values: Seq[T]): Format[T] = Format(
    Reads {
      case JsString(name) => values.find(_.toString == name).map(JsSuccess(_)).getOrElse(JsError(s"Unknown value $name"))
      case _              => JsError("A name was expected")
    },
    Writes(value => JsString(value.toString)))

  implicit class JsResultValidator[T](result: JsResult[T]) {
    /** The value, or a WorkflowJsonException naming the paths in error. */
    def handleJsError: T = result match {
      case JsSuccess(value, _) => value
      case JsError(errors)     => throw new WorkflowJsonException(s"Invalid JSON: ${JsError.toJson(errors)}")
    }
  }

  implicit class CheckedJsValue(json: JsValue) {
    /** The JSON itself, or a WorkflowJsonException when it is an error body (`{"error": ...}`). */
    def getCheckedJson()(implicit logger: Logger): JsValue = (json \ "error").toOption match {
      case Some(error) =>
        logger.debug(s"Error body: $error")
        throw new WorkflowJsonException(s"Error response: $error")
      case None => json
    }
  }

  implicit class CheckedWSResponse(response: WSResponse) {
    /** The body as JSON, throwing when it is not JSON or is an error body. */
    def getCheckedJson(implicit logger: Logger): JsValue = Json.parse(response.body).getCheckedJson()
  }
}
