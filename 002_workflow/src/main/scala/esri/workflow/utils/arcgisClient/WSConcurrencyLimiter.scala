package esri.workflow.utils.arcgisClient

import play.api.libs.ws.WSRequestFilter

/**
 * Request filter that limits how many outgoing requests run at once.
 */
trait WSConcurrencyLimiter extends WSRequestFilter
