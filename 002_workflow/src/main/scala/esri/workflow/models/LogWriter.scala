package esri.workflow.models

import esri.workflow.da.featureLayer.RequestContext
import javax.inject.Singleton
import play.api.Logger

/**
 * Writes the workflow log: each message with the id of the request's item.
 */
@Singleton
class LogWriter {
  private val logger = Logger(this.getClass)

  def logWarn(msg: String, e: Throwable = null)(implicit ctx: RequestContext): Unit = logger.warn(s"[${ctx.itemId}] $msg", e)

  def logError(msg: String, e: Throwable = null)(implicit ctx: RequestContext): Unit = logger.error(s"[${ctx.itemId}] $msg", e)
}
