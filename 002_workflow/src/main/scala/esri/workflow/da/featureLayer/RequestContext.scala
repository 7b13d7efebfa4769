package esri.workflow.da.featureLayer

/**
 * The context of a request: the user's token, the item it works on and that item's schema version.
 */
case class RequestContext(token: String, itemId: String, currentSchema: String)

object RequestContext {
  val UnknownSchema = "unknown"

  /**
   * The same context with the schema marked unknown, for code that does not depend on the item's schema version.
   */
  def ctxToCtxUnknownSchema(ctx: RequestContext): RequestContext = ctx.copy(currentSchema = UnknownSchema)
}
