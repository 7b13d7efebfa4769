package esri.workflow

object WorkflowConstants {

  object PortalValues {
    /** The token in a portal server's comma-separated serverFunction that marks the workflow server. */
    val ServerFunctionName = "WorkflowManager"
  }

  object Security {
    /** Header that carries `Bearer <token>` to the portal. */
    val xEsriAuthHeader = "X-Esri-Authorization"
  }

  object IgniteServices {
    /** The name the timer service is deployed under on each node. */
    val timerService = "workflowTimerService"
  }
}
