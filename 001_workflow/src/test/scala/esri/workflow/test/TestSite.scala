package esri.workflow.test

import com.esri.secure.crypto.CryptoToolkit

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

/**
 * Makes site folders for the platform stand-ins and points them at one.
 */
object TestSite {
  val siteKey = "test-site-key"

  def apply(settings: (String, String)*): Path = {
    val dir = Files.createTempDirectory("site")
    Files.writeString(dir.resolve("site.key"), siteKey)
    Files.writeString(dir.resolve("site.properties"), settings.map { case (k, v) => s"$k=$v" }.mkString("\n"), StandardCharsets.UTF_8)
    System.setProperty("platform.site", dir.toString)
    dir
  }

  def clear(): Unit = System.clearProperty("platform.site")

  /** Encrypts a value as the site stores its keys. */
  def encryptKey(value: String): String = {
    val toolkit = CryptoToolkit.getInstance()
    toolkit.getSymmetricCrypto("sym-gcm", "1").encrypt(value,
      toolkit.getHashCrypto("msg-hash", "1").hash(siteKey.getBytes(StandardCharsets.UTF_8)))
  }
}
