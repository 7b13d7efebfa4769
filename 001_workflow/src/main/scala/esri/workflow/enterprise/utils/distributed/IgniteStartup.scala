/*
 * Starts this node's Ignite server and registers its shutdown. It clears a work folder, then
 * configures the server with a fixed instance name, an admin user whose password is a hashed
 * secret key, and hosts taken from the site manager's clusters, or localhost alone. The WAL mode
 * and ports are changed before start. Membership changes are logged through a discovery listener,
 * and a lifecycle stop hook stops the server and closes the node.
 */
package esri.workflow.enterprise.utils.distributed

import com.esri.arcgis.datastore.support.ignite.AgsIgniteServer
import com.esri.arcgis.discovery.admin.SiteManager
import esri.workflow.utils.logging.LoggerStartup
import esri.workflow.utils.security.EncryptionUtil
import org.apache.commons.io.FileUtils
import org.apache.ignite.configuration.WALMode
import org.apache.ignite.events.{DiscoveryEvent, EventType}
import org.apache.ignite.Ignite
import play.api.inject.ApplicationLifecycle
import play.api.{ Configuration, Environment, Logger }

import java.io.File
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import javax.inject.Singleton
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Try }

@Singleton
class IgniteStartup {

  private val logger: Logger = Logger(this.getClass)

  /**
   * Creates the Ignite server for the given work folder
   */
  private[utils] def getAgsIgniteServer(workfolder: String) = new AgsIgniteServer(workfolder)

  def create(env: Environment,
             configuration: Configuration,
             applicationLifecycle: ApplicationLifecycle,
             loggerStartup: LoggerStartup,
             encryptionUtil: EncryptionUtil,
             maybeSiteManager: Option[SiteManager])(implicit ec: ExecutionContext): Ignite = {

    // ensure startup has run
    val _ = loggerStartup

    // The data dir sits beside the config file, e.g. /opt/app/conf/app.conf gives
    // /opt/app/conf/igniteWork. A bare file name counts from the working directory.
    val defaultDataDir = configuration.getOptional[String]("config.file") match {
      case Some(path) => Paths.get(path).toAbsolutePath.getParent.resolve("igniteWork").toString
      case None       => "/tmp/igniteWork"
    }

    logger.debug(s"Default data dir: $defaultDataDir")
    // A wmx.distributed.workFolder setting takes precedence over the derived folder.
    val workFolder = configuration.getOptional[String]("wmx.distributed.workFolder").getOrElse(defaultDataDir)
    logger.debug(s"Ignite work folder: $workFolder")

    // The folder is wiped on every start; a failed delete is only logged, and startup goes on with
    // whatever remains.
    Try(FileUtils.deleteDirectory(new File(workFolder))) match {
      case Failure(e) => logger.warn("Unable to delete work folder", e)
      case _          => logger.debug("Deleted work folder")
    }

    val agsIgniteServer = getAgsIgniteServer(workFolder)
    val instanceName = "wmx_ignite_cluster"
    val adminUserName = "wmxAdminUser"
    val adminPassword = encryptionUtil.getHashedSecretKey
    val hostnames = maybeSiteManager match {
      case Some(siteManager) =>
        // flatMap merges the machines of every cluster into one list, so a machine listed under
        // two clusters appears twice.
        siteManager.getClusterManager.getAllClusters.toSeq.flatMap(_.getMachines.toSeq)
      case None =>
        logger.error("Cannot get site manager. This node will be configured as a single node.")
        Seq("localhost")
    }
    // Default settings must be applied first, because the overrides below read and modify the
    // configuration they produce.
    agsIgniteServer.configureIgniteWithDefaultSetting(instanceName, adminUserName, adminPassword, hostnames.toArray)

    // Override wal mode with fsync
    val currentConfig = agsIgniteServer.getAgsIgniteConfigurations
    currentConfig.setWalMode(WALMode.FSYNC)
    // Three fixed port values are handed to changeIgnitePorts; their roles are defined there.
    currentConfig.changeIgnitePorts(13820, 13830, 13840)
    // The edited configuration is written back before start, so it governs the node being
    // launched.
    agsIgniteServer.updateAgsIgniteConfigurations(currentConfig)

    logger.debug(s"Nodes within cluster: $hostnames")

    val ignite = agsIgniteServer.start(env.classLoader)

    // Renders each node as "id: (host1, host2)", one node per line.
    def getNodeState(ignite: Ignite) = ignite.cluster.nodes().iterator().asScala.map(node => s"${node.id()}: (${node.hostNames().iterator().asScala.mkString(", ")})").mkString("\n")

    logger.debug("Ignite server started")
    logger.debug(s"Node ${ignite.cluster().localNode().id()} was started. Current Ignite cluster size = ${ignite.cluster().nodes().size()}. Nodes =\n${getNodeState(ignite)}")

    // Returning true keeps the listener registered for later join and leave events.
    ignite.events().localListen((t: DiscoveryEvent) => {
      logger.debug(s"Node ${t.eventNode().id()} joined or left. Current Ignite cluster size = ${ignite.cluster().nodes().size()}. Nodes =\n${getNodeState(ignite)}")
      true
    }, EventType.EVT_NODE_JOINED, EventType.EVT_NODE_LEFT)

    // The hook stops the server and then closes the Ignite instance; it returns an already
    // completed future because both calls finish before it returns.
    applicationLifecycle.asJava.addStopHook(() => {
      logger.debug("Stopping ignite server")
      agsIgniteServer.stop(false)
      ignite.close()
      CompletableFuture.completedFuture(null)
    })

    ignite
  }

}
