package esri.workflow.enterprise.da.featureLayer

import esri.workflow.da.featureLayer.CredentialProvider

/**
 * Credentials of an enterprise server's feature services.
 */
class EnterpriseCredentialProvider extends CredentialProvider
