package esri.workflow

object WorkflowConstants {

  /** The JSON key of the schema version in an export's info entry. */
  val schemaVersionProperty = "schemaVersion"

  /** The entries of a configuration export. */
  object Filenames {
    val info = "info.json"
    val diagram = "diagrams.json"
    val roles = "roles.json"
    val roleGroups = "roleGroups.json"
    val lookups = "lookups.json"
    val settings = "settings.json"
    val searches = "searches.json"
    val shareRelationships = "shareRelationships.json"
    val templates = "templates.json"
    val jobTemplates = "jobTemplates.json"
    val jobTemplateAutomatedCreation = "jobTemplateAutomatedCreation.json"
    val jobExtPropertyTableDefinitions = "jobExtPropertyTableDefinitions.json"
    val jobExtPropertyDefinitions = "jobExtPropertyDefinitions.json"
    val jobTemplatesToExtPropertyTableDefXref = "jobTemplatesToExtPropertyTableDefXref.json"
  }

  /** An item's configuration tables; the schema file `esri/workflow/da/item-schema.sql` creates each. */
  object Tables {
    val diagrams = "diagrams"
    val roles = "roles"
    val roleGroups = "roleGroups"
    val lookups = "lookups"
    val settings = "settings"
    val searches = "searches"
    val shareRelationships = "shareRelationships"
    val templates = "templates"
    val jobTemplates = "jobTemplates"
    val jobTemplateAutomatedCreation = "jobTemplateAutomatedCreation"
    val jobExtPropertyTableDefinitions = "jobExtPropertyTableDefinitions"
    val jobExtPropertyDefinitions = "jobExtPropertyDefinitions"
    val jobTemplatesToExtPropertyTableDefXref = "jobTemplatesToExtPropertyTableDefXref"
    val stepLookup = "stepLookup"

    val all = Seq(diagrams, roles, roleGroups, lookups, settings, searches, shareRelationships, templates, jobTemplates,
      jobTemplateAutomatedCreation, jobExtPropertyTableDefinitions, jobExtPropertyDefinitions,
      jobTemplatesToExtPropertyTableDefXref, stepLookup)
  }

  /** Schema versions at which features arrived. */
  object SchemaVersions {
    val version_with_step_lookup = "2.1.0"
    val version_with_nativeSql_job_search_views = "2.3.0"

    /** The newest version; a new item starts at it. */
    val latest = version_with_nativeSql_job_search_views
  }

  object SystemSettings {
    /** The setting that holds the item's schema version. */
    val schemaVersion = "schemaVersion"
  }

  object Privileges {
    val AdminAdvanced = "AdminAdvanced"
  }

  object PortalPrivileges {
    val publishFeatures = "portal:publisher:publishFeatures"
  }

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

  /** The action types of workflow steps. */
  object StepTypes {
    val AdvancedAssignment = "AdvancedAssignment"
    val Survey = "Survey"
    val DefineLocation = "DefineLocation"
    val Question = "Question"
    val Manual = "Manual"
    val Attachment = "Attachment"
    val JobProperties = "JobProperties"
    val JobProperties1M = "JobProperties1M"
    val CreateJob = "CreateJob"
    val Email = "Email"
    val OpenApp = "OpenApp"
    val WebRequest = "WebRequest"
    val Cleanup = "Cleanup"
    val ProMappingAndTask = "ProMappingAndTask"
    val ProGPTool = "ProGPTool"
    val GPService = "GPService"
    val ClaimVersion = "ClaimVersion"
    val CreateVersion = "CreateVersion"
    val DataQualityRules = "DataQualityRules"
    val ReconcileAndPost = "ReconcileAndPost"
    val SetVersion = "SetVersion"
    val CreateReplica = "CreateReplica"
  }
}
