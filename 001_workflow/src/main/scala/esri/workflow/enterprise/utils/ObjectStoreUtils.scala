/*
 * Wraps the platform's static object-store helper in instance methods. It passes bucket, key,
 * stream and length through unchanged, so callers can inject it.
 */
package esri.workflow.enterprise.utils

import java.io.InputStream

class ObjectStoreUtils {
  def getObjectAsInputStream(bucketName: String, filename: String): InputStream = {
    com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils
      .getObjectAsInputStream(bucketName, filename)
  }

  def putObject(bucketName: String, filename: String, is: InputStream, len: Long): Unit =
    com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils
      .putObject(bucketName, filename, is, len)
}
