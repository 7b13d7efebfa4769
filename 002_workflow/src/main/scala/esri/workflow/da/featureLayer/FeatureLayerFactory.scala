package esri.workflow.da.featureLayer

import esri.workflow.actors.JobStatus
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

/**
 * The layers of an item.
 */
object LayerType extends Enumeration {
  val WorkflowSchema = Value
}

/**
 * Feature layers and services, reached through the client.
 */
@Singleton
class FeatureLayerFactory @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {

  def getAdminFeatureLayer(ctx: RequestContext, layerType: LayerType.Value): AdminFeatureLayer =
    new AdminFeatureLayer(client, layerType, ctx)

  /** The capabilities that the feature service's JSON marks true, each under its name with a lowercase first letter. */
  def getFeatureServiceCapabilities(url: String)(implicit ctx: RequestContext): Future[Seq[FeatureServiceDataReferenceCapabilities]] =
    client.getJson(url, Some(ctx.token)).map { json =>
      FeatureServiceDataReferenceCapabilities.values.filter { capability =>
        (json \ (capability.toString.head.toLower +: capability.toString.tail)).asOpt[Boolean].contains(true)
      }
    }
}

/**
 * An item's admin layer.
 */
class AdminFeatureLayer(client: ArcGISClient, val layerType: LayerType.Value, ctx: RequestContext)(implicit ec: ExecutionContext) {
  /** The state that the asynchronous job at url reports. */
  def checkStatus(url: String): Future[JobStatus] =
    client.getJson(url, Some(ctx.token)).map(json => (json \ "status").validate[JobStatus].handleJsError)
}
