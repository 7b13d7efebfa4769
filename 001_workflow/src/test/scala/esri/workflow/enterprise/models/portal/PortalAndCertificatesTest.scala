/*
 * Checks where portal and Workflow Manager server URLs come from, and which certificates the
 * ArcGIS client trusts. Each test builds a throwaway site with TestSite, which is cleared after
 * every test, and some also start local HTTP servers that stand in for portals. The certificate
 * test also checks that reading the site leaves no machine files open and no HTTP client threads
 * running. Applications started inside tests are always stopped in finally blocks.
 */
package esri.workflow.enterprise.models.portal

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory
import esri.workflow.exceptions.PortalException
import esri.workflow.models.portal.{PortalUrlProvider, WorkflowServerUrlProvider}
import esri.workflow.test.TestApp.{await, folder, server}
import esri.workflow.test.{TestApp, TestCerts, TestSite}
import esri.workflow.utils.arcgisClient.{ArcGISCertificateReader, ArcGISClient}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import play.api.Configuration

import java.nio.file.{Files, Paths}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

class PortalAndCertificatesTest {
  @AfterEach def clearSite(): Unit = TestSite.clear()

  /**
   * The second and third servers both name WorkflowManager, one after a comma and a space and the
   * other after a bare comma; the lookup is expected to return the third.
   */
  private val servers = """{"servers": [
    {"url": "https://one/server", "serverFunction": "GeoAnalytics"},
    {"url": "https://two/server", "serverFunction": "RasterAnalytics, WorkflowManager"},
    {"url": "https://three/server", "serverFunction": "GeoEvent,WorkflowManager"}]}"""

  @Test def portalUrlsComeFromTheSiteThenTheSetting(): Unit = {
    val configured = Configuration("wmx.portalUrl" -> "https://configured/portal")
    // The site's public and private portal URLs take precedence over the wmx.portalUrl setting.
    TestSite("portalUrl" -> "https://public/portal", "privatePortalUrl" -> "https://private/portal")
    val fromSite = new EnterprisePortalUrlProvider(configured, Some(ConfigStoreFactory.getConfigStore), global)
    assertEquals("https://public/portal", await(fromSite.getPublicPortalUrl))
    assertEquals("https://private/portal", await(fromSite.getPrivatePortalUrl))
    // With the site emptied, the private URL falls back to the setting.
    TestSite()
    val notFederated = new EnterprisePortalUrlProvider(configured, Some(ConfigStoreFactory.getConfigStore), global)
    assertEquals("https://configured/portal", await(notFederated.getPrivatePortalUrl))
    // With no config store and no setting there is no source left, so the future fails with
    // PortalException.
    val nowhere = new EnterprisePortalUrlProvider(Configuration(), None, global)
    assertThrows(classOf[PortalException], () => await(nowhere.getPublicPortalUrl))
  }

  @Test def findsTheWorkflowServerAmongThePortalsServers(): Unit = {
    // One local server hosts two portals: one returns the server list and the other returns a
    // token error body.
    val portal = server(folder("portal/sharing/rest/portals/self/servers.json" -> servers,
      "broken/sharing/rest/portals/self/servers.json" -> """{"error": {"code": 498, "message": "Invalid token"}}"""))
    // The broken portal's error JSON must fail the lookup; it must not yield an empty or default
    // URL.
    Seq("portal" -> Some("https://three/server"), "broken" -> None).foreach { case (path, expected) =>
      val app = TestApp("wmx.portalUrl" -> s"$portal/$path")
      try {
        val lookup = app.injector.instanceOf[WorkflowServerUrlProvider].getWorkflowServerUrlInternal("token", "secret")
        if (expected.isDefined) assertEquals(expected, await(lookup))
        else assertThrows(classOf[Exception], () => await(lookup))
      } finally app.stop()
    }
  }

  @Test def trustsTheSitesPortalsAndHostingServersCertificates(): Unit = {
    val dir = Files.createTempDirectory("certs")
    val portalStore = TestCerts.keyStore(dir, "portal")
    // The portal and the hosting server each serve HTTPS with their own key store, giving the
    // CN=portal and CN=hosting subjects.
    val portal = server(folder("portal/sharing/rest/info.json" -> """{"owningSystemUrl": "x"}"""), Some(portalStore))
    val hosting = server(folder("server/rest/info.json" -> "{}"), Some(TestCerts.keyStore(dir, "hosting")))
    // The key store password is stored encrypted, as the site keeps it, so the app must decrypt it
    // before opening https.p12.
    val site = TestSite("siteReady" -> "true", "privatePortalUrl" -> s"$portal/portal", "portalUrl" -> s"$portal/portal",
      "hostingServerUrl" -> s"$hosting/server", "keyStorePassword" -> TestSite.encryptKey(TestCerts.password))
    // The site's own https.p12 and a machine certificate under machines/m1 give the other two
    // expected subjects.
    Files.copy(TestCerts.keyStore(dir, "site"), site.resolve("https.p12"))
    TestCerts.exportCertificate(TestCerts.keyStore(dir, "machine"), "machine", site.resolve("machines/m1/m1.cer"))
    // Names of async HTTP client threads, taken before the app starts, so any extra threads left
    // by certificate reading show up as a difference.
    def clientThreads = Thread.getAllStackTraces.keySet.asScala.map(_.getName).filter(_.startsWith("AsyncHttpClient"))
    val before = clientThreads
    val app = TestApp()
    try {
      val managers = await(app.injector.instanceOf[ArcGISCertificateReader].getArcgisTrustManagers)
      val subjects = managers.flatMap(_.getAcceptedIssuers).map(_.getSubjectX500Principal.getName).toSet
      assertEquals(Set("CN=portal", "CN=hosting", "CN=site", "CN=machine"), subjects)
      // Lists this process's open file descriptors through /proc, so this check depends on Linux;
      // links that cannot be read are skipped.
      val open = Files.list(Paths.get("/proc/self/fd")).iterator.asScala.flatMap(fd => Try(Files.readSymbolicLink(fd)).toOption)
      assertFalse(open.exists(_.startsWith(site.resolve("machines"))), "machine folders or certificates left open")
      // Client threads can take a moment to stop, so the check polls every 50 ms for up to five
      // seconds before asserting.
      val deadline = System.nanoTime + 5.seconds.toNanos
      while ((clientThreads -- before).nonEmpty && System.nanoTime < deadline) Thread.sleep(50)
      assertEquals(Set.empty, clientThreads -- before, "certificate readers' HTTP clients left running")
      val client = app.injector.instanceOf[ArcGISClient]
      // A GET to the HTTPS portal succeeds only if its certificate is among those the client
      // trusts.
      assertEquals(200, await(client.url(s"$portal/portal/sharing/rest/info").flatMap(_.get())).status)
      assertEquals(s"$portal/portal", await(app.injector.instanceOf[PortalUrlProvider].getPublicPortalUrl))
    } finally app.stop()
  }

  /**
   * A ready site with no machines folder must still let the client reach a portal.
   */
  @Test def siteWithoutMachinesFolderStillReachesThePortal(): Unit = {
    val portal = server(folder("portal/sharing/rest/info.json" -> "{}"))
    TestSite("siteReady" -> "true")
    val app = TestApp()
    try assertEquals(200, await(app.injector.instanceOf[ArcGISClient].url(s"$portal/portal/sharing/rest/info").flatMap(_.get())).status)
    finally app.stop()
  }
}
