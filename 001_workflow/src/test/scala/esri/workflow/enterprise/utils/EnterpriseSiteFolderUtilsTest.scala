/*
 * Tests the site-folder, licensing, provider and platform wrapper classes against throwaway
 * TestSite folders that are cleared after each test. File output is written and read back through
 * both a local folder and a cloud object store, and the fallbacks without a site or object store
 * are checked. A single actor system is shared by all tests and gives the materializer that runs
 * the streams.
 */
package esri.workflow.enterprise.utils

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory
import esri.workflow.exceptions.WorkflowConfigurationException
import esri.workflow.test.TestSite
import esri.workflow.utils.inject.EnterpriseAGSProviders
import esri.workflow.utils.{WorkflowBuildInfo, ZonedDateTimeFactory}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, AfterEach, Test}

import java.nio.file.{FileSystems, Files, Paths}
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * One actor system is shared by every test instance and terminated once after all of them.
 */
object EnterpriseSiteFolderUtilsTest {
  private val system = ActorSystem("site-folder-test")

  @AfterAll def stop(): Unit = system.terminate()
}

class EnterpriseSiteFolderUtilsTest {
  private implicit val mat: Materializer = Materializer(EnterpriseSiteFolderUtilsTest.system)
  private implicit val ec: ExecutionContext = ExecutionContext.global

  @AfterEach def clearSite(): Unit = TestSite.clear()

  private def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  /**
   * Builds the utilities on the current test site's config store and site manager; passing None
   * exercises the path with no object store.
   */
  private def utils(objectStore: Option[ObjectStoreUtils] = Some(new ObjectStoreUtils)) =
    new EnterpriseSiteFolderUtils(Some(ConfigStoreFactory.getConfigStore), Some(SiteManager.getInstance()), objectStore,
      FileSystems.getDefault, new ZonedDateTimeFactory)

  /**
   * Streams the stored file back and joins its chunks into one UTF-8 string.
   */
  private def readBack(u: EnterpriseSiteFolderUtils, name: String) =
    await(u.retrieveFileFromOutput(name).get.runWith(Sink.fold(ByteString.empty)(_ ++ _))).utf8String

  /**
   * The test site holds no licence; calling isLicensed twice checks that the second call is also
   * refused.
   */
  @Test def licenceIsRefusedAndAskedAgain(): Unit = {
    TestSite("siteReady" -> "true")
    val licensing = new EnterpriseLicensingUtils(Some(SiteManager.getInstance()), new WorkflowBuildInfo)
    assertFalse(await(licensing.isLicensed(None)))
    assertFalse(await(licensing.isLicensed(None)))
    assertFalse(await(licensing.hasAdvancedLicense(Some("token"))))
  }

  @Test def writesAndReadsLocalOutput(): Unit = {
    val out = Files.createTempDirectory("out")
    // The third semicolon-separated field is the folder path. outputFolder adds WorkflowOutput to
    // the out path, while getOutputFolder returns the arcgisoutput path as is.
    TestSite("directory.out" -> s"OUTPUT;TIME_ELAPSED_SINCE_LAST_MODIFIED;$out", "directory.arcgisoutput" -> "OUTPUT;NONE;/srv/agsout")
    val u = utils()
    assertEquals(Some(out.resolve("WorkflowOutput").toString), u.outputFolder)
    assertEquals(Some("/srv/agsout"), u.getOutputFolder)
    await(u.writeFileToOutput(Source.single(ByteString("local")), "a.txt"))
    assertEquals("local", Files.readString(out.resolve("WorkflowOutput/a.txt")))
    assertEquals("local", readBack(u, "a.txt"))
    // A missing file gives None, not a stream that fails later.
    assertTrue(u.retrieveFileFromOutput("missing.txt").isEmpty)
  }

  @Test def writesAndReadsThroughTheObjectStore(): Unit = {
    // With a cloud object store there is no local output folder, and files land under
    // objectstore/output/workflowOutput in the site.
    val site = TestSite("cloudObjectStore" -> "true")
    val u = utils()
    assertEquals(None, u.getOutputFolder)
    // The two chunks "clo" and "ud" must be joined into one file reading "cloud".
    await(u.writeFileToOutput(Source(List(ByteString("clo"), ByteString("ud"))), "b.txt"))
    assertEquals("cloud", Files.readString(site.resolve("objectstore/output/workflowOutput/b.txt")))
    assertEquals("cloud", readBack(u, "b.txt"))
  }

  @Test def objectStoreWithoutUtilsThrows(): Unit = {
    TestSite("cloudObjectStore" -> "true")
    val u = utils(objectStore = None)
    // Both calls must throw directly, not return a failed future, since neither is awaited.
    assertThrows(classOf[WorkflowConfigurationException], () => u.writeFileToOutput(Source.empty, "c.txt"))
    assertThrows(classOf[WorkflowConfigurationException], () => u.retrieveFileFromOutput("c.txt"))
  }

  @Test def outputFolderFallbacks(): Unit = {
    TestSite("directory.out" -> "OUTPUT;NONE;/srv/out")
    // With NONE as the middle field, outputFolder is None, unlike the
    // TIME_ELAPSED_SINCE_LAST_MODIFIED case above.
    assertEquals(None, utils().outputFolder)
    // Without a site, outputFolder falls back to a relative temp folder and creates it.
    val noSite = new EnterpriseSiteFolderUtils(None, None, None, FileSystems.getDefault, new ZonedDateTimeFactory)
    assertEquals(Some("./workflow_manager_tempdir"), noSite.outputFolder)
    assertTrue(Files.isDirectory(Paths.get("./workflow_manager_tempdir")))
    assertEquals(None, noSite.getOutputFolder)
  }

  @Test def providersGiveThePlatformOnlyWithASite(): Unit = {
    val providers = new EnterpriseAGSProviders
    TestSite()
    assertTrue(providers.provideSiteManager().isDefined)
    assertTrue(providers.provideConfigStore().isDefined)
    assertTrue(providers.provideObjectStoreUtils().isDefined)
    // Once the site is cleared, the same providers return None.
    TestSite.clear()
    assertEquals(None, providers.provideSiteManager())
    assertEquals(None, providers.provideConfigStore())
  }

  @Test def platformWrappersReadTheSite(): Unit = {
    val site = TestSite()
    // A value encrypted as the site stores keys must decrypt back to the plain text.
    assertEquals("s3cret", new WorkflowKeyUtil().decryptKey(TestSite.encryptKey("s3cret")))
    assertEquals(site.resolve("etc").toString, new PathFinderUtil().getEtcDir(true))
    assertTrue(Files.isDirectory(site.resolve("etc")))
    assertFalse(new EnterpriseWorkflowIPUtil().getFQLocalHost.isEmpty)
  }
}
