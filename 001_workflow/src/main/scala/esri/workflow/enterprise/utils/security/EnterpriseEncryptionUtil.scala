package esri.workflow.enterprise.utils.security

import com.esri.arcgis.discovery.admin.store.ConfigStore
import com.esri.secure.crypto.{HashCrypto, SymmetricCrypto}
import esri.workflow.enterprise.utils.WorkflowKeyUtil
import esri.workflow.utils.security.EncryptionUtil
import javax.inject.{Inject, Singleton}
import play.api.Configuration

import java.nio.charset.StandardCharsets

/**
 * AES-GCM with a key that is the SHA-256 of a secret: the server's key from the site, else Play's
 * `play.http.secret.key`, or a passphrase.
 */
@Singleton
class EnterpriseEncryptionUtil @Inject()(maybeConfigStore: Option[ConfigStore], keyUtil: WorkflowKeyUtil,
                                         symmetricCrypto: SymmetricCrypto, hashCrypto: HashCrypto,
                                         config: Configuration) extends EncryptionUtil {

  private lazy val serverKey = keyFrom(
    maybeConfigStore.flatMap(configStore => Option(configStore.getSecurityConfig.getServerKey)).map(keyUtil.decryptKey)
      .getOrElse(config.get[String]("play.http.secret.key")))

  private def keyFrom(secret: String): Array[Byte] = hashCrypto.hash(secret.getBytes(StandardCharsets.UTF_8))

  /** The hash of the key, so that the key itself cannot be read back from it. */
  override def getHashedSecretKey: String = hashCrypto.hash(serverKey).map("%02x".format(_)).mkString

  override def encryptString(value: String): String = symmetricCrypto.encrypt(value, serverKey)

  override def decryptString(value: String, passphrase: String): String = symmetricCrypto.decrypt(value, keyFrom(passphrase))
}
