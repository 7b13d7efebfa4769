package esri.workflow.utils

import javax.inject.Singleton

/**
 * Facts of this build: an enterprise build, which never skips the licence check.
 */
@Singleton
final class WorkflowBuildInfo {
  val skipLicenseCheck: Boolean = false

  val isOnline: Boolean = false
}
