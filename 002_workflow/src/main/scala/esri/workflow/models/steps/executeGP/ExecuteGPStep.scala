package esri.workflow.models.steps.executeGP

import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.{Inject, Singleton}
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}

/**
 * A step that runs a geoprocessing service.
 */
object ExecuteGPStep {

  case class ExecuteGPArgsDecentralized(geoprocessingServiceUrl: String, isSecure: Boolean, stepReturnValue: Option[String],
                                        executionType: Option[String], geoprocessingServiceParameters: Option[JsValue])

  object ExecuteGPArgsDecentralized {
    implicit val reads: Reads[ExecuteGPArgsDecentralized] = Json.reads
  }

  case class ExecuteGPArgs(gpRefId: String, toolName: Option[String], stepReturnValue: Option[String],
                           executionType: Option[String], geoprocessingServiceParameters: Option[JsValue])

  object ExecuteGPArgs {
    implicit val writes: OWrites[ExecuteGPArgs] = Json.writes
  }

  object Utils {
    /** The args in the shape the Reads expects; decentralized diagrams already write them so. None when missing. */
    def parseDecentralizedExecuteGPArgs(args: Option[JsObject]): Option[JsValue] = args
  }
}

/**
 * Reads geoprocessing services.
 */
@Singleton
class GPServiceClient @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {

  /**
   * The service's admin info: for a tool URL `<server>/rest/services/<service>/GPServer/<tool>`, the JSON of
   * `<server>/admin/services/<service>.GPServer`.
   */
  def getAdminServiceInfo(toolUrl: String, token: String): Future[JsValue] = {
    val ToolUrl = "(.*)/rest/services/(.*)/GPServer(/.*)?".r
    toolUrl match {
      case ToolUrl(server, service, _) => client.getJson(s"$server/admin/services/$service.GPServer", Some(token))
      case _ => Future.failed(new IllegalArgumentException(s"Not a geoprocessing service URL: $toolUrl"))
    }
  }

  /** The tool's JSON, with the token if any. */
  def queryServiceUrl(toolUrl: String, token: Option[String]): Future[JsValue] = client.getJson(toolUrl, token)
}
