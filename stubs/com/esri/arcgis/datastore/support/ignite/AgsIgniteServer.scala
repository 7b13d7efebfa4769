package com.esri.arcgis.datastore.support.ignite

import org.apache.ignite.cluster.ClusterState
import org.apache.ignite.configuration._
import org.apache.ignite.events.EventType
import org.apache.ignite.internal.IgniteEx
import org.apache.ignite.plugin.security.{AuthenticationContext, SecurityCredentials, SecuritySubjectType}
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder
import org.apache.ignite.{Ignite, Ignition}

import java.util.UUID
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Stand-in for the platform's Ignite wrapper. It starts a real Apache Ignite node in the work folder: persistence
 * on the default data region with the WAL mode set, authentication with the given admin user and password,
 * discovery over the given host names, the three given ports, and an active cluster.
 */
class AgsIgniteServer(workFolder: String) {
  private var configurations: AgsIgniteConfigurations = _

  def configureIgniteWithDefaultSetting(instanceName: String, adminUser: String, adminPassword: String, hostnames: Array[String]): Unit =
    configurations = new AgsIgniteConfigurations(instanceName, adminUser, adminPassword, hostnames.toSeq)

  def getAgsIgniteConfigurations: AgsIgniteConfigurations = configurations

  def updateAgsIgniteConfigurations(cfg: AgsIgniteConfigurations): Unit = configurations = cfg

  def start(classLoader: ClassLoader): Ignite = {
    val c = configurations
    val storage = new DataStorageConfiguration().setWalMode(c.walMode)
      .setDefaultDataRegionConfiguration(new DataRegionConfiguration().setName("default").setPersistenceEnabled(true))
    val ipFinder = new TcpDiscoveryVmIpFinder().setAddresses(c.hostnames.map(host => s"$host:${c.discoveryPort}").asJava)
    val cfg = new IgniteConfiguration()
      .setIgniteInstanceName(c.instanceName)
      .setWorkDirectory(workFolder)
      .setClassLoader(classLoader)
      .setAuthenticationEnabled(true)
      .setDataStorageConfiguration(storage)
      .setDiscoverySpi(new TcpDiscoverySpi().setLocalPort(c.discoveryPort).setLocalPortRange(0).setIpFinder(ipFinder))
      .setCommunicationSpi(new TcpCommunicationSpi().setLocalPort(c.communicationPort).setLocalPortRange(0))
      .setClientConnectorConfiguration(new ClientConnectorConfiguration().setPort(c.clientPort).setPortRange(0))
      .setIncludeEventTypes(EventType.EVT_NODE_JOINED, EventType.EVT_NODE_LEFT)
    val ignite = Ignition.start(cfg)
    ignite.cluster().state(ClusterState.ACTIVE)
    createAdminUser(ignite, c.adminUser, c.adminPassword)
    ignite
  }

  /** Only Ignite's default superuser may create users, so the user is created in its security context. */
  private def createAdminUser(ignite: Ignite, user: String, password: String): Unit = {
    val security = ignite.asInstanceOf[IgniteEx].context().security()
    val superuser = new AuthenticationContext()
    superuser.subjectType(SecuritySubjectType.REMOTE_CLIENT)
    superuser.subjectId(UUID.randomUUID())
    superuser.credentials(new SecurityCredentials("ignite", "ignite"))
    Using.resource(security.withContext(security.authenticate(superuser)))(_ => security.createUser(user, password.toCharArray))
  }

  def stop(cancel: Boolean): Unit = if (configurations != null) Ignition.stop(configurations.instanceName, cancel)
}

/**
 * The node's settings; the ports are discovery, communication and client connector.
 */
class AgsIgniteConfigurations(val instanceName: String, val adminUser: String, val adminPassword: String, val hostnames: Seq[String]) {
  var walMode: WALMode = WALMode.LOG_ONLY
  var discoveryPort: Int = TcpDiscoverySpi.DFLT_PORT
  var communicationPort: Int = TcpCommunicationSpi.DFLT_PORT
  var clientPort: Int = ClientConnectorConfiguration.DFLT_PORT

  def setWalMode(mode: WALMode): Unit = walMode = mode

  def changeIgnitePorts(discovery: Int, communication: Int, client: Int): Unit = {
    discoveryPort = discovery
    communicationPort = communication
    clientPort = client
  }
}
