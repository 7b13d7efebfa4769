/*
 * Gets a feature-layer job's status by asking the request item's workflow-schema admin feature
 * layer, built by the injected factory, to check the job at the given url.
 */
package esri.workflow.da

import esri.workflow.actors.{JobChecker, JobStatus}
import esri.workflow.da.featureLayer._
import esri.workflow.models.LogWriter
import javax.inject.Inject
import play.api.Logger

import scala.concurrent.Future

class AdminFeatureLayerJobChecker @Inject()(private[this] val client: FeatureLayerFactory,
                                            override val logWriter: LogWriter) extends JobChecker {
  protected val logger = Logger(this.getClass)

  /**
   * get the status of feature layer job
   *
   * @param url layer url
   */
  override def getJobStatus(url: String, ctx: RequestContext): Future[JobStatus] = {
    // A new admin layer is requested on each status check; nothing is cached in this class.
    val layer = client.getAdminFeatureLayer(ctx, LayerType.WorkflowSchema)

    layer.checkStatus(url)
  }
}
