/*
 * Starts one test application and one local server of canned files for the whole class, then
 * checks job status lookup and downloads against them. Job paths answer with a status JSON or an
 * expired-token error. Data paths answer with bytes, an error JSON, or a Content-Disposition
 * header that names the file, one name pointing outside the folder.
 */
package esri.workflow.utils.arcgisClient

import esri.workflow.actors.JobStatus
import esri.workflow.da.AdminFeatureLayerJobChecker
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.test.TestApp
import esri.workflow.test.TestApp.{await, folder, server}
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application

import java.nio.file.Files
import scala.util.Try

object JobStatusAndDownloadTest {
  var app: Application = _
  /**
   * Base URL of the local server; tests append jobs/<name> or data/<name>.
   */
  var services: String = _

  @BeforeAll def start(): Unit = {
    app = TestApp()
    services = server(folder(
      "jobs/pending.json" -> """{"status": "Pending"}""",
      "jobs/running.json" -> """{"status": "InProgress"}""",
      "jobs/done.json" -> """{"status": "Completed", "resultUrl": "x"}""",
      "jobs/failed.json" -> """{"status": "Failed"}""",
      "jobs/expired.json" -> """{"error": {"code": 498, "message": "Invalid token"}}""",
      "data/report.zip" -> "zip bytes",
      "data/report.zip.headers" -> "Content-Disposition: attachment; filename=\"named.zip\"",
      "data/plain.zip" -> "plain bytes",
      "data/evil.zip" -> "evil bytes",
      "data/evil.zip.headers" -> "Content-Disposition: attachment; filename=\"../evil.zip\"",
      "data/error" -> """{"error": {"code": 400, "message": "Unable to export"}}"""))
  }

  @AfterAll def stop(): Unit = app.stop()
}

class JobStatusAndDownloadTest {
  import JobStatusAndDownloadTest._

  /**
   * This is read when each test instance is constructed, so it depends on start having set app
   * first.
   */
  private val downloads = app.injector.instanceOf[DownloadHelper]

  private def body(url: String) =
    // Runs the download source to completion and concatenates every chunk into one ByteString.
    await(downloads.downloadAsStream(url, Nil).flatMap(_.runWith(Sink.fold(ByteString.empty)(_ ++ _))(app.materializer))(app.actorSystem.dispatcher))

  @Test def jobStatusOfEachState(): Unit = {
    val checker = app.injector.instanceOf[AdminFeatureLayerJobChecker]
    val ctx = RequestContext("token", "item", "2.3.0")
    Seq("pending" -> JobStatus.Pending, "running" -> JobStatus.InProgress, "done" -> JobStatus.Completed, "failed" -> JobStatus.Failed)
      .foreach { case (job, status) => assertEquals(status, await(checker.getJobStatus(s"$services/jobs/$job", ctx))) }
    // The expired job answers with an error object (code 498) instead of a status, so the lookup
    // must fail rather than map to a state.
    assertTrue(Try(await(checker.getJobStatus(s"$services/jobs/expired", ctx))).isFailure)
  }

  @Test def downloadStreamsTheBodyAndFailsOnAnErrorBody(): Unit = {
    assertEquals("plain bytes", body(s"$services/data/plain.zip").utf8String)
    // An error JSON body must fail the download instead of coming back as bytes.
    assertTrue(Try(body(s"$services/data/error")).isFailure)
  }

  @Test def downloadedFileIsNamedByTheHeaderElseTheUrl(): Unit = {
    val output = Files.createTempDirectory("downloads")
    assertEquals(output.resolve("named.zip").toString, await(downloads.downloadFile(s"$services/data/report.zip", output, Nil)))
    assertEquals("zip bytes", Files.readString(output.resolve("named.zip")))
    // plain.zip has no headers file, so the name comes from the URL's last segment.
    assertEquals(output.resolve("plain.zip").toString, await(downloads.downloadFile(s"$services/data/plain.zip", output, Nil)))
    assertTrue(Try(await(downloads.downloadFile(s"$services/data/evil.zip", output, Nil))).isFailure)
    // resolveSibling is the path that ../evil.zip would reach from output; the refused download
    // must not have written there.
    assertFalse(Files.exists(output.resolveSibling("evil.zip")))
  }
}
