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

/**
 * A configuration import or export failed; details name what it failed on, such as tables.
 */
class ImportExportException(name: ErrorName, details: Option[Seq[String]] = None, cause: Throwable = null)
  extends WorkflowException(Some(name), (name.toString +: details.getOrElse(Nil)).mkString(": "), cause)

/**
 * An import that was written in part.
 */
class ImportExportPartialException(name: ErrorName) extends ImportExportException(name)

class InsufficientPrivilegesException(name: ErrorName) extends WorkflowException(Some(name), name.toString)

object InsufficientPrivilegesException {
  def fromName(name: ErrorName): InsufficientPrivilegesException = new InsufficientPrivilegesException(name)
}

case class InvalidArgumentException(message: String = "Invalid argument", cause: Throwable = null)
  extends WorkflowException(None, message, cause)

class InvalidPortalItemDetailsInternalException(message: String) extends WorkflowException(None, message)

class WorkflowInternalException(message: String) extends WorkflowException(None, message)
