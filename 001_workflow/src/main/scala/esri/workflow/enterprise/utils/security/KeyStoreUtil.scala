/*
 * Reads the site's key store password and its HTTPS key store through the optional config store.
 * Without a config store, getKeyStorePassword throws IllegalStateException, while
 * getKeyStoreFromConfigStore returns that exception as a Failure.
 */
package esri.workflow.enterprise.utils.security

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.enterprise.utils.WorkflowKeyUtil
import javax.inject.{Inject, Singleton}

import java.nio.file.{Files, Paths}
import java.security.KeyStore
import scala.util.{Try, Using}

/**
 * The site's HTTPS key store, `https.p12` in the site folder, and its password.
 */
@Singleton
class KeyStoreUtil @Inject()(maybeConfigStore: Option[ConfigStore], keyUtil: WorkflowKeyUtil) {
  private def configStore = maybeConfigStore.getOrElse(throw new IllegalStateException("No config store"))

  def getKeyStorePassword: String = keyUtil.decryptKey(configStore.getSecurityConfig.getKeyStorePassword)

  def getKeyStoreFromConfigStore(password: String, pkcs12: Boolean): Try[KeyStore] = Try {
    // The config store's connection string is used as the site folder path, and https.p12 is
    // resolved under it.
    val site = configStore.getConfigStoreConnection.toProperties.getProperty("connectionString")
    val keyStore = KeyStore.getInstance(if (pkcs12) "PKCS12" else KeyStore.getDefaultType)
    Using.resource(Files.newInputStream(Paths.get(site, "https.p12")))(keyStore.load(_, password.toCharArray))
    keyStore
  }
}
