/*
 * Supplies the fully qualified local host name from the platform IPUtil.
 */
package esri.workflow.enterprise.utils

import com.esri.arcgis.discovery.util.IPUtil
import esri.workflow.utils.WorkflowIPUtil

class EnterpriseWorkflowIPUtil extends WorkflowIPUtil {
  override def getFQLocalHost: String = IPUtil.getFQLocalHost
}
