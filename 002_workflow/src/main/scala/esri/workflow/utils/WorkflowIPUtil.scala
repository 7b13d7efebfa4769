package esri.workflow.utils

/**
 * Host name lookups of this machine.
 */
trait WorkflowIPUtil {
  def getFQLocalHost: String
}
