/*
 * Streams workflow output into files under the configured output folder and reads them back as
 * byte sources. Writing and reading both resolve names through outputPath, so an unset folder
 * makes either one throw an InvalidConfiguration exception. The file system, clock and clean-up
 * are left to implementations.
 */
package esri.workflow.utils

import esri.workflow.exceptions.{ErrorName, WorkflowConfigurationException}
import org.apache.pekko.Done
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString

import java.nio.file.{FileSystem, Files, Path}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Output storage for workflows. By default files are written to and read from `<outputFolder>/<filename>`.
 */
trait SiteFolderUtils {
  def fileSystem: FileSystem

  def zonedDateTimeFactory: ZonedDateTimeFactory

  def outputFolder: Option[String]

  def cleanupOutput: Done

  private def outputPath(filename: String): Path =
    fileSystem.getPath(outputFolder.getOrElse(throw WorkflowConfigurationException.fromName(ErrorName.InvalidConfiguration)), filename)

  def writeFileToOutput(dataStream: Source[ByteString, _], filename: String)(implicit ec: ExecutionContext, mat: Materializer): Future[Done] = {
    val path = outputPath(filename)
    // Runs before the stream starts so the sink can open the file; this and outputPath throw from
    // the call itself, not inside the returned Future.
    Files.createDirectories(path.getParent)
    dataStream.runWith(FileIO.toPath(path)).map(_ => Done)
  }

  /**
   * None when the file is not there.
   */
  def retrieveFileFromOutput(exportFileName: String): Option[Source[ByteString, _]] =
    Some(outputPath(exportFileName)).filter(Files.exists(_)).map(FileIO.fromPath(_))
}
