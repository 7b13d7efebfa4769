package com.esri.arcgis.discovery.admin.store

import com.esri.arcgis.discovery.admin.system.ServerDirectory
import standin.SiteFolder

import java.util.Properties

/**
 * Stand-in for the platform server's configuration store, read from the site folder (see standin.SiteFolder).
 */
class ConfigStore private[store] () {
  def getSecurityConfig: SecurityConfig = new SecurityConfig

  def getConfigStoreConnection: ConfigStoreConnection = new ConfigStoreConnection

  def getServerDirByName(name: String): ServerDirectory =
    ServerDirectory.all.find(_.getName == name).getOrElse(throw new IllegalArgumentException(s"No server directory $name"))
}

object ConfigStoreFactory {
  /** Throws without a site folder. */
  def getConfigStore: ConfigStore = {
    SiteFolder.path
    new ConfigStore
  }
}

/** Settings `portalUrl`, `privatePortalUrl`, `hostingServerUrl`, `keyStorePassword` and `serverKey`. */
class SecurityConfig {
  /** The portal's properties, or null when the site has no portal (it is not federated). */
  def getPortalProperties: Properties = {
    val props = new Properties()
    Seq("portalUrl", "privatePortalUrl", "hostingServerUrl").foreach(key => SiteFolder.get(key).foreach(props.setProperty(key, _)))
    if (props.containsKey("portalUrl") || props.containsKey("privatePortalUrl")) props else null
  }

  /** The HTTPS key store's password, encrypted as KeyUtil.decryptKey reads it. */
  def getKeyStorePassword: String = SiteFolder.get("keyStorePassword").orNull

  /** The server's shared key, encrypted as KeyUtil.decryptKey reads it. */
  def getServerKey: String = SiteFolder.get("serverKey").orNull
}

class ConfigStoreConnection {
  /** connectionString is the site folder. */
  def toProperties: Properties = {
    val props = new Properties()
    props.setProperty("connectionString", SiteFolder.path.toString)
    props
  }
}
