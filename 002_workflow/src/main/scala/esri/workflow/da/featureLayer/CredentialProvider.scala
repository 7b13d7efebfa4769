package esri.workflow.da.featureLayer

/**
 * Credentials for the services that feature layers live on.
 */
trait CredentialProvider
