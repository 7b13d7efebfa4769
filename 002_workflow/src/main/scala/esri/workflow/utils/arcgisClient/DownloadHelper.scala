/*
 * Streams a file from a URL through the ArcGIS client, either handing the bytes to the caller or
 * writing them into a directory. Both public methods use downloadAsStreamInternal, which sends the
 * request with the given headers and pairs the body source with any Content-Disposition header.
 * downloadFile names the file from that header or the URL, checks the path with requireInside, and
 * then writes the stream there.
 */
package esri.workflow.utils.arcgisClient

import java.nio.charset.StandardCharsets
import java.nio.file.Path

import esri.workflow.utils.WMXStringUtils
import javax.inject.Inject
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import play.api.Logger
import play.api.http.HeaderNames
import play.api.libs.json.Json
import esri.workflow.utils.JsonHelpers._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class DownloadHelper @Inject() (client: ArcGISClient, stringUtils: WMXStringUtils,
                                implicit val mat: Materializer, implicit val ec: ExecutionContext) {

  private implicit val logger: Logger = Logger(this.getClass)

  def downloadAsStream(url: String, headers: Seq[(String, String)]): Future[Source[ByteString, _]] =
    downloadAsStreamInternal(url, headers).map(_._2)

  private def downloadAsStreamInternal(url: String, headers: Seq[(String, String)]): Future[(Option[String], Source[ByteString, _])] =
    for {
      request <- client.url(url)
      response <- request.addHttpHeaders(headers: _*).stream()
    } yield {
      // If this header is present, downloadFile takes the filename from it and the JSON error
      // check below is skipped.
      val cd = response.header(HeaderNames.CONTENT_DISPOSITION)

      // Only the first chunk of a response without Content-Disposition is inspected for a JSON error body
      var first = true
      val src = response.bodyAsSource.map { x =>
        // Every chunk passes through unchanged; the flag limits the check to the first element of
        // the stream.
        if(first && cd.isEmpty && x.nonEmpty && x(0) == '{'.toByte) {
          first = false

          val str = x.decodeString(StandardCharsets.UTF_8)

          if (str.contains("error")) {
            logger.debug(s"Potential error detected = $str")
            // A parse failure gives None, so non-JSON chunks never reach getCheckedJson.
            val potentialErrorJson = Try(Json.parse(x.toArray)).toOption

            potentialErrorJson.map(_.getCheckedJson())
          }

          x
        } else {
          first = false
          x
        }
      }

      cd -> src
    }

  def downloadFile(url: String, output: Path, headers: Seq[(String, String)]): Future[String] =
    for {
      (cd, src) <- downloadAsStreamInternal(url, headers)
      // With no usable header, a URL ending in "/files/report.zip" gives "report.zip".
      filename = cd.flatMap(stringUtils.parseFilenameFromContentDispositionHeader).getOrElse(url.split('/').last)
      pathWithFilename = output.resolve(filename)
      // This runs before any byte is written: the name "../x" under /data normalizes to /x and
      // fails the Future.
      _ <- requireInside(output, pathWithFilename)
      _ = logger.trace(s"Writing download to $pathWithFilename")
      _ <- src.runWith(FileIO.toPath(pathWithFilename))
    } yield pathWithFilename.toString

  private def requireInside(base: Path, target: Path): Future[Unit] = {
    val absBase = base.toAbsolutePath.normalize
    val absTarget = target.toAbsolutePath.normalize
    // This also rejects a name such as "." that normalizes to the directory itself.
    if (absTarget.startsWith(absBase) && absTarget != absBase) Future.unit
    else Future.failed(new IllegalArgumentException(s"Download file name $target resolves outside of $base"))
  }

}
