/*
 * Decides where workflow output files are written and read: a local export folder, or an "output"
 * object-store bucket under a "workflowOutput" prefix when the site uses a cloud-native object
 * store. outputFolder turns the site's output directory into a local path, and falls back to a
 * created temp folder when no site manager is injected. writeFileToOutput and
 * retrieveFileFromOutput hand off to SiteFolderUtils unless the store is cloud-native. In that
 * case they need ObjectStoreUtils and throw a configuration exception when it is absent.
 */
package esri.workflow.enterprise.utils

import java.nio.file.{FileSystem, Files}

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.ConfigStore
import com.esri.arcgis.discovery.admin.system.{
  ServerDirectoryCleanupMode, ServerDirectoryType
}
import esri.workflow.exceptions.{
  ErrorName, WorkflowConfigurationException
}
import esri.workflow.utils.{SiteFolderUtils, ZonedDateTimeFactory}
import javax.inject.{Inject, Singleton}
import org.apache.pekko.Done
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{
  Sink, Source, StreamConverters
}
import org.apache.pekko.util.ByteString
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class EnterpriseSiteFolderUtils @Inject() (
  maybeConfigStore: Option[ConfigStore],
  maybeSiteManager: Option[SiteManager],
  maybeObjectStoreUtils: Option[ObjectStoreUtils],
  override val fileSystem: FileSystem,
  override val zonedDateTimeFactory: ZonedDateTimeFactory
) extends SiteFolderUtils {
  private val LOCAL_WORKFLOW_OUTPUT = "WorkflowOutput"
  private val CLOUD_WORKFLOW_OUTPUT = "workflowOutput"
  val logger: Logger = Logger(this.getClass)

  /**
   * False when no site manager is injected, so the local path is used.
   */
  private lazy val isCloudNative = maybeSiteManager.exists(_.isCloudNativeObjectStoreUsed)

  lazy val outputFolder: Option[String] = {
    maybeSiteManager.map { siteManager =>
      val directories = siteManager.getSystemManager.getAllDirectories(ServerDirectoryType.OUTPUT)
      // Only the first output directory with time-elapsed cleanup is used; a path of /data/out
      // becomes /data/out/WorkflowOutput.
      val maybeExportDirectory = directories.find(_.getCleanupMode == ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED)
        .map(_.getDirectoryPath)

      if (maybeExportDirectory.isEmpty) logger.error("Unable to get export directory location")
      maybeExportDirectory.map(fileSystem.getPath(_, LOCAL_WORKFLOW_OUTPUT).toString)
    }.getOrElse {
      logger.warn("Unable to get site manager")
      val path = fileSystem.getPath("./workflow_manager_tempdir")
      logger.warn(s"Unable to get export directory. Creating default export directory path at $path. This is not supported in a production environment")
      // Because this is a lazy val, the folder is created on first access, not at construction.
      Files.createDirectories(path)
      Some(path.toString)
    }
  }

  /**
   * None when there is no config store, when the store is cloud-native, or when the "arcgisoutput"
   * lookup throws.
   */
  def getOutputFolder: Option[String] =
    maybeConfigStore.flatMap({ cs =>
      if (maybeSiteManager.exists(_.isCloudNativeObjectStoreUsed)) None
      else
        Try(cs.getServerDirByName("arcgisoutput").getDirectoryPath).toOption
    })

  /**
   * No cleanup is done here.
   */
  override def cleanupOutput: Done = Done

  override def writeFileToOutput(dataStream: Source[ByteString, _], filename: String)(implicit ec: ExecutionContext, mat: Materializer): Future[Done] = {
    if (!isCloudNative) super.writeFileToOutput(dataStream, filename)
    else {
      // Thrown synchronously from the call, not as a failed Future.
      val objectStoreUtils = maybeObjectStoreUtils.getOrElse(
        throw WorkflowConfigurationException.fromName(ErrorName.InvalidConfiguration)
      )
      val filenameWithPrefix = s"$CLOUD_WORKFLOW_OUTPUT/$filename"
      logger.trace(s"Writing $filenameWithPrefix to cloud object store")
      // Runs the stream a first time; the bytes are read back when putObject consumes this
      // InputStream, so dataStream must yield the same bytes on every run.
      val is = dataStream.runWith(StreamConverters.asInputStream())

      // The stream is run a second time to compute the total length needed by the object store
      dataStream.runWith(Sink.fold(0)((acc, e) => acc + e.size)).map { len =>
        // Chunks of 3 and 5 bytes give len 8, which is widened from Int to Long here; the upload
        // runs on ec after the count completes.
        objectStoreUtils.putObject("output", filenameWithPrefix, is, len)
        Done
      }
    }
  }

  override def retrieveFileFromOutput(exportFileName: String): Option[Source[ByteString, _]] = {
    if (!isCloudNative) super.retrieveFileFromOutput(exportFileName)
    else {
      val objectStoreUtils = maybeObjectStoreUtils.getOrElse(
        throw WorkflowConfigurationException.fromName(ErrorName.InvalidConfiguration)
      )
      val filenameWithPrefix = s"$CLOUD_WORKFLOW_OUTPUT/$exportFileName"
      logger.trace(s"Retrieving $filenameWithPrefix from cloud object store")
      // The object is opened each time the Source runs.
      Some(StreamConverters.fromInputStream(() => objectStoreUtils.getObjectAsInputStream("output", filenameWithPrefix)))
    }
  }
}
