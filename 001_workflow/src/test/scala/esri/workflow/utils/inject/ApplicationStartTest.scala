/*
 * Starts the application through TestApp and checks that its injector resolves each interface to
 * the expected implementation class, once with default settings and once with distributed mode
 * turned on. A shared list of bindings is checked in both starts, and each test adds the bindings
 * that differ by mode, such as the timer service and the cache. Each test stops the app in a
 * finally block, so a failed assertion does not leave it running into the next test.
 */
package esri.workflow.utils.inject

import com.esri.core.geometry._
import com.esri.secure.crypto.{HashCrypto, SymmetricCrypto}
import esri.workflow.da.DatabaseViewHelpers
import esri.workflow.da.featureLayer.{CredentialProvider, HostingServerUrlProvider}
import esri.workflow.enterprise.da.featureLayer.{EnterpriseCredentialProvider, EnterpriseHostingServerUrlProvider}
import esri.workflow.enterprise.da.jdbc.EnterpriseDatabaseViewHelpers
import esri.workflow.enterprise.models.portal.{EnterprisePortalUrlProvider, EnterpriseWorkflowServerUrlProvider}
import esri.workflow.enterprise.utils._
import esri.workflow.enterprise.utils.arcgisClient.{EnterpriseArcGISCertificateReader, EnterpriseWSConcurrencyLimiter}
import esri.workflow.enterprise.utils.distributed.{DistributedTimerProxy, IgniteAtomicSequenceApi, IgniteCacheApi}
import esri.workflow.enterprise.utils.logging.EnterpriseLoggerStartup
import esri.workflow.enterprise.utils.security.EnterpriseEncryptionUtil
import esri.workflow.enterprise.utils.singleMachine.EnterpriseTimerService
import esri.workflow.models.portal.{PortalUrlProvider, WorkflowServerUrlProvider}
import esri.workflow.test.TestApp
import esri.workflow.utils._
import esri.workflow.utils.arcgisClient.{ArcGISCertificateReader, WSConcurrencyLimiter}
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.logging.LoggerStartup
import esri.workflow.utils.security.EncryptionUtil
import org.apache.ignite.Ignite
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Application
import play.api.cache.AsyncCacheApi

import java.nio.file.{FileSystem, Files}

class ApplicationStartTest {
  /**
   * Pairs of interface and the exact runtime class expected. Pairs that name the same class on
   * both sides check that the injector builds that class itself.
   */
  private val moduleBindings: Seq[(Class[_], Class[_])] = Seq(
    classOf[HostingServerUrlProvider] -> classOf[EnterpriseHostingServerUrlProvider],
    classOf[PortalUrlProvider] -> classOf[EnterprisePortalUrlProvider],
    classOf[CredentialProvider] -> classOf[EnterpriseCredentialProvider],
    classOf[WorkflowIPUtil] -> classOf[EnterpriseWorkflowIPUtil],
    classOf[EncryptionUtil] -> classOf[EnterpriseEncryptionUtil],
    classOf[LicensingUtils] -> classOf[EnterpriseLicensingUtils],
    classOf[EmailProvider] -> classOf[SMTPEmailProvider],
    classOf[WorkflowServerUrlProvider] -> classOf[EnterpriseWorkflowServerUrlProvider],
    classOf[WSConcurrencyLimiter] -> classOf[EnterpriseWSConcurrencyLimiter],
    classOf[ArcGISCertificateReader] -> classOf[EnterpriseArcGISCertificateReader],
    classOf[DatabaseViewHelpers] -> classOf[EnterpriseDatabaseViewHelpers],
    classOf[LoggerStartup] -> classOf[EnterpriseLoggerStartup],
    classOf[SiteFolderUtils] -> classOf[EnterpriseSiteFolderUtils],
    classOf[SymmetricCrypto] -> classOf[SymmetricCrypto],
    classOf[HashCrypto] -> classOf[HashCrypto],
    classOf[OperatorBuffer] -> classOf[OperatorBuffer],
    classOf[OperatorGeneralize] -> classOf[OperatorGeneralize],
    classOf[OperatorProject] -> classOf[OperatorProject],
    classOf[OperatorImportFromGeoJson] -> classOf[OperatorImportFromGeoJson],
    classOf[OperatorCentroid2D] -> classOf[OperatorCentroid2D])

  private def assertResolves(app: Application, bindings: Seq[(Class[_], Class[_])]): Unit =
    (moduleBindings ++ bindings).foreach { case (interface, target) =>
      // Comparing getClass with equality means a subclass or proxy of the target fails. The
      // interface's name is the failure message, so a failure names the binding that went wrong.
      assertEquals(target, app.injector.instanceOf(interface).getClass, interface.getName)
    }

  @Test def startsOnOneMachine(): Unit = {
    val app = TestApp()
    try {
      assertResolves(app, Seq(classOf[TimerService] -> classOf[EnterpriseTimerService]))
      // On one machine the cache must be the Caffeine-backed one. The distributed test expects
      // IgniteCacheApi instead.
      assertEquals("play.api.cache.caffeine.CaffeineCacheApi", app.injector.instanceOf[AsyncCacheApi].getClass.getName)
      assertNotNull(app.injector.instanceOf[FileSystem])
      assertNotNull(app.injector.instanceOf[ChangeExtractionMonitorFactory].changeExtractionMonitor)
      // GlobalContext's injector must hand out the very instance the app's injector does. Equal
      // classes alone would not pass assertSame.
      assertSame(app.injector.instanceOf[TimerService], GlobalContext.injector.instanceOf[TimerService])
    } finally app.stop()
  }

  @Test def startsDistributed(): Unit = {
    // Distributed mode is switched on by configuration, with a new temporary directory as its work
    // folder, so each run starts from an empty folder.
    val app = TestApp("wmx.distributed.enabled" -> true, "wmx.distributed.workFolder" -> Files.createTempDirectory("ignite").toString)
    try {
      assertResolves(app, Seq(
        classOf[TimerService] -> classOf[DistributedTimerProxy],
        classOf[AtomicSequenceApi] -> classOf[IgniteAtomicSequenceApi],
        classOf[AsyncCacheApi] -> classOf[IgniteCacheApi]))
      // The Ignite cluster must be active once the app has started, not merely created.
      assertTrue(app.injector.instanceOf[Ignite].cluster().state().active())
    } finally app.stop()
  }
}
