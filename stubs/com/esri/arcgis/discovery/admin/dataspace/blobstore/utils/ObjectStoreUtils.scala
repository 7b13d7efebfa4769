package com.esri.arcgis.discovery.admin.dataspace.blobstore.utils

import standin.SiteFolder

import java.io.InputStream
import java.nio.file.{Files, Path, StandardCopyOption}

/**
 * Stand-in for the platform server's cloud object store: each bucket is a folder
 * `objectstore/<bucket>` of the site folder, and each key a file path under it.
 */
object ObjectStoreUtils {
  private def objectPath(bucket: String, key: String): Path = {
    val bucketFolder = SiteFolder.path.resolve("objectstore").resolve(bucket).normalize
    val file = bucketFolder.resolve(key).normalize
    if (!file.startsWith(bucketFolder) || file == bucketFolder) throw new IllegalArgumentException(s"Invalid object key $key")
    file
  }

  def getObjectAsInputStream(bucket: String, key: String): InputStream = Files.newInputStream(objectPath(bucket, key))

  /** Stores the first len bytes of is under the key. */
  def putObject(bucket: String, key: String, is: InputStream, len: Long): Unit = {
    val file = objectPath(bucket, key)
    Files.createDirectories(file.getParent)
    try Files.copy(new BoundedStream(is, len), file, StandardCopyOption.REPLACE_EXISTING)
    finally is.close()
  }

  private class BoundedStream(in: InputStream, private var left: Long) extends InputStream {
    override def read(): Int = if (left <= 0) -1 else { left -= 1; in.read() }
    override def read(b: Array[Byte], off: Int, len: Int): Int =
      if (left <= 0) -1
      else {
        val n = in.read(b, off, math.min(len.toLong, left).toInt)
        if (n > 0) left -= n
        n
      }
  }
}
