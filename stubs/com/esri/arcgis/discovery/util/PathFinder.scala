package com.esri.arcgis.discovery.util

import com.esri.secure.crypto.CryptoToolkit
import standin.SiteFolder

import java.net.InetAddress
import java.nio.file.Files

/**
 * Stand-ins for the platform server's path, key and host name utilities, read from the site folder
 * (see standin.SiteFolder).
 */
object PathFinder {
  def getDefaultStatsDir: String = SiteFolder.path.resolve("stats").toString

  def getEtcDir(create: Boolean): String = {
    val etc = SiteFolder.path.resolve("etc")
    if (create) Files.createDirectories(etc)
    etc.toString
  }

  def getDefaultLogHomeDir: String = SiteFolder.path.resolve("logs").toString
}

object KeyUtil {
  /**
   * Decrypts a key that the site stores encrypted: base64 of a 12-byte IV followed by the AES-GCM
   * ciphertext, under the SHA-256 of the site folder's `site.key` file.
   */
  def decryptKey(encrypted: String): String = {
    val toolkit = CryptoToolkit.getInstance()
    val key = toolkit.getHashCrypto("msg-hash", "1").hash(Files.readAllBytes(SiteFolder.path.resolve("site.key")))
    toolkit.getSymmetricCrypto("sym-gcm", "1").decrypt(encrypted, key)
  }
}

object IPUtil {
  /** This machine's fully qualified name. */
  def getFQLocalHost: String = InetAddress.getLocalHost.getCanonicalHostName
}
