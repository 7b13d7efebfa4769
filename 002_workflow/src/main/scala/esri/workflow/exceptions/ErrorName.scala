package esri.workflow.exceptions

/**
 * Names of the errors the server reports; `toString` gives the code sent to clients.
 */
object ErrorName extends Enumeration {
  type ErrorName = Value

  val InvalidConfiguration, CorruptConfiguration, ConfigNewerSchema, SourceSchemaChangesNotAllowed,
      JobTemplateAutomationsNoneImported, JobTemplateAutomationsNotAllImported, ExtPropertyTablesNotDeleted, ImportFailed,
      JsonTransformFailed, ImportFailedInvalidPassphrase, JobTemplateInsufficientPrivilegesExtProperties,
      ExtPropertyTableMissingProperties, ExtPropertiesImportFailed = Value
}
