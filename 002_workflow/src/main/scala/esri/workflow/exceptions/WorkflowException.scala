package esri.workflow.exceptions

import esri.workflow.exceptions.ErrorName.ErrorName

/**
 * Base of the server's exceptions; name is the error reported to clients.
 */
class WorkflowException(val name: Option[ErrorName], message: String, cause: Throwable = null)
  extends Exception(message, cause)

class WorkflowConfigurationException(name: ErrorName) extends WorkflowException(Some(name), name.toString)

object WorkflowConfigurationException {
  def fromName(name: ErrorName): WorkflowConfigurationException = new WorkflowConfigurationException(name)
}

/**
 * The portal could not be found or reached.
 */
case class PortalException(message: String) extends WorkflowException(None, message)

/**
 * JSON that does not have the expected shape, or that reports an error.
 */
class WorkflowJsonException(message: String) extends WorkflowException(None, message)
