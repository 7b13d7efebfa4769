package esri.workflow.utils.security

/**
 * The server's encryption of secrets.
 */
trait EncryptionUtil {
  /** A hash of the server's key, used where a secret derived from it is needed. */
  def getHashedSecretKey: String

  /** Encrypts with the server's own key. */
  def encryptString(value: String): String

  /** Decrypts a value encrypted with the passphrase; throws when the passphrase is wrong. */
  def decryptString(value: String, passphrase: String): String
}
