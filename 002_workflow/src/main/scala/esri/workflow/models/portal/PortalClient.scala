package esri.workflow.models.portal

/**
 * A client of the portal's REST API; portal calls log under this name.
 */
trait PortalClient
