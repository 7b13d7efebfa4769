package com.esri.secure.crypto

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

/**
 * Stand-in for the platform's crypto toolkit: real AES-GCM and SHA-256 from the JDK.
 * The algorithm aliases "sym-gcm" and "msg-hash" at key version "1" are the ones served.
 */
class CryptoToolkit private () {
  def getSymmetricCrypto(alias: String, version: String): SymmetricCrypto = {
    require(alias == "sym-gcm" && version == "1", s"Unknown symmetric algorithm $alias/$version")
    new SymmetricCrypto
  }

  def getHashCrypto(alias: String, version: String): HashCrypto = {
    require(alias == "msg-hash" && version == "1", s"Unknown hash algorithm $alias/$version")
    new HashCrypto
  }
}

object CryptoToolkit {
  private val instance = new CryptoToolkit

  def getInstance(): CryptoToolkit = instance
}

/** AES-GCM with a 12-byte random IV; a cipher text is base64 of the IV followed by the ciphertext and tag. */
class SymmetricCrypto {
  private val random = new SecureRandom()

  private def cipher(mode: Int, key: Array[Byte], iv: Array[Byte]) = {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv))
    c
  }

  def encrypt(plainText: String, key: Array[Byte]): String = {
    val iv = new Array[Byte](12)
    random.nextBytes(iv)
    val sealedBytes = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8))
    Base64.getEncoder.encodeToString(ByteBuffer.allocate(iv.length + sealedBytes.length).put(iv).put(sealedBytes).array())
  }

  /** Throws when the key is wrong or the text was altered. */
  def decrypt(cipherText: String, key: Array[Byte]): String = {
    val bytes = Base64.getDecoder.decode(cipherText)
    val plain = cipher(Cipher.DECRYPT_MODE, key, bytes.take(12)).doFinal(bytes.drop(12))
    new String(plain, StandardCharsets.UTF_8)
  }
}

/** SHA-256. */
class HashCrypto {
  def hash(data: Array[Byte]): Array[Byte] = MessageDigest.getInstance("SHA-256").digest(data)
}
