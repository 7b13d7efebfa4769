/*
 * Guice module that supplies enterprise implementations of workflow services and the ArcGIS Server
 * handles they may use. The three provider methods each check the NOAGSSERVER environment
 * variable. When it is present they return None without touching ArcGIS Server classes. Otherwise
 * they build or fetch the object, and the site manager and config store providers fall back to
 * None on any throwable. The providers are singletons, so each check runs once per injector, while
 * configure binds each abstract service to its enterprise class, with the logger startup built
 * eagerly.
 */
package esri.workflow.utils.inject

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.{ConfigStore, ConfigStoreFactory}
import com.google.inject.{AbstractModule, Provides}
import esri.workflow.da.featureLayer.{CredentialProvider, HostingServerUrlProvider}
import esri.workflow.da.DatabaseViewHelpers
import esri.workflow.enterprise.da.featureLayer.{EnterpriseCredentialProvider, EnterpriseHostingServerUrlProvider}
import esri.workflow.enterprise.da.jdbc.EnterpriseDatabaseViewHelpers
import esri.workflow.enterprise.models.portal.{EnterprisePortalUrlProvider, EnterpriseWorkflowServerUrlProvider}
import esri.workflow.enterprise.utils.arcgisClient.{EnterpriseArcGISCertificateReader, EnterpriseWSConcurrencyLimiter}
import esri.workflow.enterprise.utils.logging.EnterpriseLoggerStartup
import esri.workflow.enterprise.utils.security.EnterpriseEncryptionUtil
import esri.workflow.enterprise.utils.{EnterpriseLicensingUtils, EnterpriseSiteFolderUtils, EnterpriseWorkflowIPUtil, ObjectStoreUtils}
import esri.workflow.models.portal.{PortalUrlProvider, WorkflowServerUrlProvider}
import esri.workflow.utils.arcgisClient.{ArcGISCertificateReader, WSConcurrencyLimiter}
import esri.workflow.utils.logging.LoggerStartup
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{EmailProvider, LicensingUtils, SMTPEmailProvider, SiteFolderUtils, WorkflowIPUtil}
import javax.inject.Singleton
import play.api.Logger

import scala.util.Try

/**
 * Provides AGS-dependent objects for enterprise deployments
 */
class EnterpriseAGSProviders extends AbstractModule {

  /**
   * Only the presence of this variable matters; its value is never read, so setting it even to an
   * empty string turns off the ArcGIS Server lookups.
   */
  private val ENV_VAR = "NOAGSSERVER"

  private lazy val logger = Logger(this.getClass)

  @Provides
  @Singleton
  def provideSiteManager(): Option[SiteManager] = {
    //only call if NOAGSSERVER is not set
    if (!System.getenv.containsKey(ENV_VAR)) {
      // Try with recover turns any failure from getInstance into None after logging, so the
      // trailing get cannot throw; the exception text goes only to the debug log.
      Try(SiteManager.getInstance()).map(Some(_)).recover {
        case ex: Throwable =>
          logger.debug(s"Got exception when trying to get site manager: $ex")
          logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
          None
      }.get
    }
    else {
      logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
      None
    }
  }

  @Provides
  @Singleton
  def provideConfigStore(): Option[ConfigStore] = {
    //only call if NOAGSSERVER is not set
    if (!System.getenv.containsKey(ENV_VAR)) {
      // Same fallback as the site manager: a failing config store lookup yields None instead of
      // stopping injection.
      Try(ConfigStoreFactory.getConfigStore).map(Some(_)).recover {
        case ex: Throwable =>
          logger.debug(s"Got exception when trying to get config store: $ex")
          logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
          None
      }.get
    }
    else {
      logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
      None
    }
  }

  /**
   * Unlike the other two providers, this one neither probes ArcGIS Server nor logs; it constructs
   * the utility whenever the variable is absent.
   */
  @Provides
  @Singleton
  def provideObjectStoreUtils(): Option[ObjectStoreUtils] = {
    //only call if NOAGSSERVER is not set
    if (!System.getenv.containsKey(ENV_VAR))
      Some(new ObjectStoreUtils)
    else
      None
  }

  override def configure(): Unit = {
    bind(classOf[HostingServerUrlProvider]).to(classOf[EnterpriseHostingServerUrlProvider])
    bind(classOf[PortalUrlProvider]).to(classOf[EnterprisePortalUrlProvider])
    bind(classOf[CredentialProvider]).to(classOf[EnterpriseCredentialProvider])
    bind(classOf[WorkflowIPUtil]).to(classOf[EnterpriseWorkflowIPUtil])
    bind(classOf[EncryptionUtil]).to(classOf[EnterpriseEncryptionUtil])
    bind(classOf[LicensingUtils]).to(classOf[EnterpriseLicensingUtils])
    bind(classOf[EmailProvider]).to(classOf[SMTPEmailProvider])
    bind(classOf[WorkflowServerUrlProvider]).to(classOf[EnterpriseWorkflowServerUrlProvider])
    bind(classOf[WSConcurrencyLimiter]).to(classOf[EnterpriseWSConcurrencyLimiter])
    bind(classOf[ArcGISCertificateReader]).to(classOf[EnterpriseArcGISCertificateReader])
    bind(classOf[DatabaseViewHelpers]).to(classOf[EnterpriseDatabaseViewHelpers])
    // asEagerSingleton makes the injector build the logger startup when the injector is created
    // rather than on first request; the other bindings carry no scope here, so their lifetime
    // depends on the bound classes.
    bind(classOf[LoggerStartup]).to(classOf[EnterpriseLoggerStartup]).asEagerSingleton()
    bind(classOf[SiteFolderUtils]).to(classOf[EnterpriseSiteFolderUtils])
  }
}
