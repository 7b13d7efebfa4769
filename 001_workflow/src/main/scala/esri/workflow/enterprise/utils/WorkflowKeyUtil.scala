/*
 * Hands key decryption to KeyUtil through an injectable instance method.
 */
package esri.workflow.enterprise.utils

import com.esri.arcgis.discovery.util.KeyUtil

class WorkflowKeyUtil {
  def decryptKey(encrypted: String): String = KeyUtil.decryptKey(encrypted)
}
