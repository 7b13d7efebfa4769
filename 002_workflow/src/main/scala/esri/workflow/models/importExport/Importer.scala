package esri.workflow.models.importExport

import esri.workflow.WorkflowConstants._
import esri.workflow.actors.NotificationActor._
import esri.workflow.actors._
import esri.workflow.da._
import esri.workflow.da.featureLayer.{Indexable, RequestContext}
import esri.workflow.exceptions.{ErrorName, ImportExportException, ImportExportPartialException, InsufficientPrivilegesException, WorkflowConfigurationException, WorkflowException}
import esri.workflow.models.LogWriter
import esri.workflow.models.da._
import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest.AutomationType
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{AutomationUtils, FutureHelpers, PrivilegeUtils, SchemaUtils, WorkflowBuildInfo}
import org.apache.commons.lang3.StringUtils
import org.apache.pekko.Done
import org.apache.pekko.actor.ActorRef
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.connectors.file.scaladsl.Archive
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.util.ByteString
import play.api.Logger
import play.api.libs.Files.TemporaryFile
import play.api.libs.json._

import javax.inject.{Inject, Named}
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.runtime.universe._
import scala.util.Try

/**
 * Imports a zipped configuration export into the item in ctx. Every table file is parsed before
 * anything is written, and the returned future fails with an ImportExportException or
 * ImportExportPartialException.
 */
class Importer @Inject() (
  schemaUtils: SchemaUtils,
  privilegeUtils: PrivilegeUtils,
  automationUtils: AutomationUtils,
  encryptionUtils: EncryptionUtil,
  db: Database,
  adminDB: AdminDB,
  buildInfo: WorkflowBuildInfo,
  logWriter: LogWriter,
  @Named("notificationActor") notificationEngine: ActorRef)(implicit mat: Materializer, ec: ExecutionContext) {

  private val logger: Logger = Logger(this.getClass)

  private lazy val configDB: ConfigDB = db.configDB

  /**
   * isSchemaNewer stays None when the archive has no info entry, and that case is rejected as
   * CorruptConfiguration. data is keyed by table name, and every entry left in it is handed to
   * bulkReplace.
   */
  case class ImportAccumulator(isSchemaNewer: Option[Boolean] = None,
                               data: Map[String, Seq[JsObject]] = Map()) {

    /**
     * Map + replaces any existing entry for the same table, so later steps use this to overwrite
     * what was read from the file.
     */
    def :+ (newData: (String, Seq[JsObject])): ImportAccumulator = this.copy(data = this.data + newData)

    /**
     * Removing a key leaves the table out of bulkReplace altogether, while mapping it to an empty
     * Seq still passes the table along.
     */
    def :- (key: String): ImportAccumulator = this.copy(data = this.data - key)

  }

  /**
   * Used by buildJson for the settings file and by the `.as[DataStoreSettingValue]` parse in
   * updateSettings.
   */
  implicit val settingFormat: Format[DataStoreSettingValue] = DataStoreSettingValue.format
  
  implicit val roleWriter: Writes[DataStoreRole] = DataStoreRole.getWriter(false)

  /**
    * River of streams - read zipped export file and process contents
    */
  def importConfiguration(
      configurationFile: TemporaryFile,
      maybePassphrase: Option[String],
      orgInfo: OrgInfo,
      ctx: RequestContext): Future[Done] = {
    val schemaVersion = ctx.currentSchema
    logger.debug(s"Importing configuration into ${ctx.itemId}")
    // foldAsync waits for each entry's future before taking the next one, so entries are read one
    // at a time and in any order. The schema check runs only after the last entry.
    val importResult = Archive.zipReader(configurationFile.toFile) // read the zip archive
      .foldAsync[ImportAccumulator](ImportAccumulator()) {
        case (acc, (am, src)) => // process each entry in the archive
          am.name match {
            case Filenames.info => // check schema is older or equal
              validateSchema(src, ctx).map(isSchemaNewer => acc.copy(isSchemaNewer = Some(isSchemaNewer)))
            case Filenames.diagram =>
              buildJson[DataStoreWorkflowDiagram](src).map(arr => acc :+ (Tables.diagrams -> arr))
            case Filenames.roles =>
              buildJson[DataStoreRole](src).map(arr => acc :+ (Tables.roles -> arr))
            case Filenames.roleGroups =>
              buildJson[RoleGroup](src).map(arr => acc :+ (Tables.roleGroups -> arr))
            case Filenames.lookups =>
              buildJson[DataStoreLookup](src).map(arr => acc :+ (Tables.lookups -> arr))
            case Filenames.settings =>
              buildJson[DataStoreSettingValue](src).map(arr => acc :+ (Tables.settings -> arr))
            case Filenames.searches =>
              buildJson[DataStoreSavedSearch](src).map(arr => acc :+ (Tables.searches -> arr))
            case Filenames.shareRelationships =>
              buildJson[DataStoreShareRelationship](src).map(arr => acc :+ (Tables.shareRelationships -> arr))
            case Filenames.templates =>
              buildJson[DataStoreTemplate](src).map(arr => acc :+ (Tables.templates -> arr))
            case Filenames.jobTemplates =>
              // Only job templates go through a transformer. Each array element is reshaped before
              // it is validated.
              buildJson[DataStoreJobTemplate](src, Some(DataStoreJobTemplate.transformer)).map(arr => acc :+ (Tables.jobTemplates -> arr))
            case Filenames.jobTemplateAutomatedCreation =>
              buildJson[DataStoreAutomationDetails](src).map(arr => acc :+ (Tables.jobTemplateAutomatedCreation -> arr))
            case Filenames.jobExtPropertyTableDefinitions =>
              // These local implicits take precedence, so these two tables are read with
              // exportFormat instead of the default format.
              implicit val tableFormat: Format[DataStoreExtendedPropertyTableDefinition] = DataStoreExtendedPropertyTableDefinition.exportFormat
              buildJson[DataStoreExtendedPropertyTableDefinition](src).map(arr => acc :+ (Tables.jobExtPropertyTableDefinitions -> arr))
            case Filenames.jobExtPropertyDefinitions =>
              implicit val propFormat: Format[DataStoreExtendedPropertyDefinition] = DataStoreExtendedPropertyDefinition.exportFormat
              buildJson[DataStoreExtendedPropertyDefinition](src).map(arr => acc :+ (Tables.jobExtPropertyDefinitions -> arr))
            case Filenames.jobTemplatesToExtPropertyTableDefXref =>
              buildJson[JobTemplatesToExtPropsXref](src).map(arr => acc :+ (Tables.jobTemplatesToExtPropertyTableDefXref -> arr))
            // An unknown entry is only logged, and the import carries on without it.
            case _ =>
              val msg = s"Skipping unexpected file ${am.name} during import"
              logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
              logger.warn(msg)
              Future.successful(acc)
          }
      }.map { acc => // check schema and fail fast if newer
        // A missing info entry and a newer source schema both stop the import here, before any
        // database call.
        val isSchemaNewer = acc.isSchemaNewer
          .getOrElse(throw new ImportExportException(ErrorName.CorruptConfiguration))
        if (isSchemaNewer) throw new ImportExportException(ErrorName.ConfigNewerSchema)
        acc
      }.mapAsync(1) { acc =>
        for {
          // check sourceSchemaChangesAllowed if needed
          schemaChangesAllowed <- adminDB.isSourceSchemaChangesEnabled(ctx)
          // This check runs before any write, so a prohibited import leaves the item unchanged.
          _ = if (!schemaChangesAllowed) {
            val msg = "Import failed. The source service schema change was prohibited because the sourceSchemaChangesAllowed attribute value is false."
            logger.error(msg)
            logWriter.logError(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
            throw WorkflowConfigurationException.fromName(ErrorName.SourceSchemaChangesNotAllowed)
          }
          // ensures that any imported roles that have AdminAdvanced are also added to current groups privileged with AdminAdvanced
          acc2 <- addAdminRoles(acc, orgInfo.user, ctx)
          // update settings and reencrypt secured setting
          acc3 <- updateSettings(acc2, maybePassphrase, ctx)
          // build a map for each step in the imported diagram
          acc4 = if (!schemaUtils.isSchemaOutOfDate(schemaVersion, SchemaVersions.version_with_step_lookup)) buildStepLookup(acc3) else acc3
          // retrieve existing scheduled automations and parse imported automations
          (acc5, importedAutomations, existingSchedules) <- checkJobTemplateAutomations(acc4, ctx)
          // accumulated results, flag to update public view for ext prop tables, layerIds of tables to delete
          (accFinal, hasExtPropUpdates, extPropLayerIdsToDelete) <- importExtPropertyTableDefinitions(acc5, orgInfo.user, ctx)
          _ = logger.trace(s"Accumulated import results: $accFinal")
          // add everything to the DB except for the automation details
          _ <- configDB.bulkReplace(accFinal.data.toSeq)(ctx)
          hasNativeSql = !schemaUtils.isSchemaOutOfDate(schemaVersion, SchemaVersions.version_with_nativeSql_job_search_views)
          // force search view rebuild
          _ <- if (hasExtPropUpdates) adminDB.rebuildSearchExtView(schemaVersion, hasNativeSql && !buildInfo.isOnline)(ctx) else Future.successful(Done)
          _ <- if (hasExtPropUpdates) configDB.clearCachedData(ctx) else Future.successful(true)
          // delete existing ext property tables
          deleteResults <- if (extPropLayerIdsToDelete.nonEmpty) {
            configDB.deleteExtPropsTablesByLayerIds(extPropLayerIdsToDelete, buildInfo.isOnline)(ctx).recover { case _ =>
              logger.debug(s"Error deleting existing extended property tables, layerIds $extPropLayerIdsToDelete")
              false
            }
          } else Future.successful(true)
          _ = if (!deleteResults) logger.warn(s"Unable to delete existing extended property tables with layerIds ${extPropLayerIdsToDelete.mkString(",")}")
          _ = logger.trace(s"importedAutomations: $importedAutomations, existingSchedules: $existingSchedules")
          // handle automations _last_
          (automationSuccess, automationFailed) <- importAutomationDetails(importedAutomations, existingSchedules, orgInfo.user, ctx)
        } yield {
          // These are checked in order: no automation imported, then some failed, then tables not
          // deleted. Because importAutomationDetails turns an import failure into (Nil, Nil), that
          // case is reported as none imported. Everything else is already written when these
          // throw.
          if (importedAutomations.nonEmpty && automationSuccess.isEmpty)
            throw new ImportExportPartialException(ErrorName.JobTemplateAutomationsNoneImported)
          if (importedAutomations.nonEmpty && automationFailed.nonEmpty)
            throw new ImportExportPartialException(ErrorName.JobTemplateAutomationsNotAllImported)
          if (!deleteResults)
            throw new ImportExportPartialException(ErrorName.ExtPropertyTablesNotDeleted)
          // The completed notification is sent only when no partial-failure check above has
          // thrown.
          val notification = Notification(MessageType.ImportCompleted, ImportCompletedNotificationMessage(ctx.itemId))
          notificationEngine ! SendNotification(ctx.itemId, notification)
          Done
        }
      }.recover {
        // Every failure, partial ones included, sends an ImportFailed notification. Its code is
        // the exception's ErrorName, or ImportFailed when there is none.
        case e: Throwable =>
          val msgCode = e match {
            case x: WorkflowException => x.name.getOrElse(ErrorName.ImportFailed).toString
            case _ => ErrorName.ImportFailed.toString
          }
          val notification = Notification(MessageType.ImportFailed, ImportFailedNotificationMessage(ctx.itemId, msgCode))
          notificationEngine ! SendNotification(ctx.itemId, notification)
          val msg = s"Failed to import configuration to ${ctx.itemId}"
          logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
          logger.error(msg, e)
          // Import/export exceptions are rethrown unchanged. Anything else is wrapped as
          // ImportFailed so the returned future always fails with an ImportExportException type.
          e match {
            case ex: ImportExportPartialException => throw ex
            case ex: ImportExportException => throw ex
            case _ => throw new ImportExportException(ErrorName.ImportFailed, cause = e)
          }
      }
    // complete stream
    importResult.runWith(Sink.ignore)
  }

  /**
    * Deserialize import info and validate schema version
    *
    * @param src byte stream of file contents
    * @return Future[Boolean] indicating if the schemaVersion in configuration is newer
    */
  private def validateSchema(src: Source[ByteString, Any], ctx: RequestContext): Future[Boolean] = {
    // The whole entry is buffered in memory. An empty entry still yields one empty ByteString,
    // which is not valid JSON, so parsing fails.
    src.fold(ByteString.empty) { case (acc, bs) => acc ++ bs }
      .mapAsync(1) { s =>
        logger.debug(s"Checking schema version for import")
        val json: JsValue = Json.parse(s.toArray)
        val importSchemaVersion = (json \ schemaVersionProperty).validate[String].handleJsError
        configDB.getSchemaVersion(RequestContext.ctxToCtxUnknownSchema(ctx)).map { currentVersion =>
          logger.trace(s"Imported schema version: $importSchemaVersion. Current version: $currentVersion")
          // Returns true only when the imported version is newer than the current database
          // version. Equal and older versions are accepted.
          schemaUtils.isSchemaNewer(schemaUtils.parseSchemaString(importSchemaVersion), schemaUtils.parseSchemaString(currentVersion))
        }
      }.runWith(Sink.head)
  }

  /**
    * Apply transform/filter to json byte stream before converting to Seq[JsObject]
    *
    * @param src byte stream of file contents
    * @param transformerOpt json file needs to be modified before serializing
    * @param filterOpt items in json file needs to be filtered out before persisting
    * @param idx type class that converts T to JsObject
    * @param f type class that provides serialization of T
    * @tparam T type of data contained in file
    * @return Future[Seq[JsObject] representation of data contained in the file
    */
  private def buildJson[T](
      src: Source[ByteString, _],
      transformerOpt: Option[Reads[JsObject]] = None,
      filterOpt: Option[T => Boolean] = None)(implicit idx: Indexable[T], f: Format[T], tag: WeakTypeTag[T]): Future[Seq[JsObject]] = {
    // The whole file is buffered. With a transformer the file must be a JSON array, and without
    // one it must validate as Seq[T].
    src.fold(ByteString.empty) { case (acc, bs) => acc ++ bs }
      .map { bs =>
        val json = Json.parse(bs.toArray)
        logger.trace(s"json = $json")
        val seq = transformerOpt.map { transformer =>
          val arr: Seq[JsValue] = json.validate[JsArray].handleJsError.value.toSeq
          arr.map { j =>
            // A single element that fails to transform aborts the whole import with
            // JsonTransformFailed.
            val jsObj = j.transform(transformer).getOrElse {
              throw new ImportExportException(ErrorName.JsonTransformFailed)
            }
            jsObj.validate[T].handleJsError
          }
        }.getOrElse(json.validate[Seq[T]].handleJsError)
        filterOpt.map { filter =>
          // The output goes through idx.json. Later steps read `json \ "attributes"` from these
          // records, so they depend on that layout.
          seq.filter(filter)
        }.getOrElse(seq).map(x => idx.json(x))
      }.runWith(Sink.head)
  }

  /**
    * Combine any new roles with AdminAdvanced with existing groups with this privilege
    *
    * @param acc accumulator
    * @param user currently logged in user importing configuration
    * @return Future[ImportAccumulator] updated accumulator
    */
  private def addAdminRoles(acc: ImportAccumulator, user: User, ctx: RequestContext): Future[ImportAccumulator] =
    privilegeUtils.getGroupsWithPrivilege(user, Privileges.AdminAdvanced)(ctx).map { existingGroupsWithAdmin =>
      logger.trace(s"Existing admin groups: $existingGroupsWithAdmin")
      val importRolesWithAdmin = acc.data.getOrElse(Tables.roles, Seq())
        .map(hit => DataStoreRole.RoleReader.read(hit))
        .filter(_.workflowPrivileges.contains(Privileges.AdminAdvanced))
      logger.trace(s"Roles to import with admin: $importRolesWithAdmin")
      // This is the cross product of imported admin roles and existing admin groups. For example,
      // 2 roles and 3 groups give 6 RoleGroup rows.
      val groups = for {
        r <- importRolesWithAdmin
        g <- existingGroupsWithAdmin
      } yield RoleGroup(r.roleName, g.id, g.name)
      // File rows with the same (roleName, groupId) as a generated row are dropped, so the pair is
      // not stored twice.
      val importRoleGroups = acc.data.getOrElse(Tables.roleGroups, Seq()).filterNot { json =>
        val existingRG = RoleGroup.RoleGroupReader.read(json)
        groups.exists { newRG =>
          existingRG.roleName == newRG.roleName && existingRG.groupId == newRG.groupId
        }
      }
      logger.trace(s"Role groups to import from file: $importRoleGroups")
      val groupRecords = groups.map(t => RoleGroup.RoleGroupIndexable.json(t))
      val newRoleGroups = importRoleGroups ++ groupRecords
      // When both lists are empty the accumulator is left as it was, so an absent roleGroups entry
      // stays absent.
      if (newRoleGroups.isEmpty) acc else acc :+ (Tables.roleGroups -> newRoleGroups)
    }

  /**
    * Update imported settings with details specific to current configuration (e.g. schema version, re-encrypted secrets)
    *
    * @param acc accumulator
    * @param maybePassphrase optional passphrase provided by client
    * @return Future[ImportAccumulator] updated accumulator
    */
  private def updateSettings(
      acc: ImportAccumulator,
      maybePassphrase: Option[String],
      ctx: RequestContext): Future[ImportAccumulator] = {
    val maybeSettings = acc.data.get(Tables.settings)
    // With no settings file the accumulator is returned as is, and no schemaVersion setting is
    // added.
    maybeSettings.map { settings =>
      // This is the current database version, not the imported one.
      configDB.getSchemaVersion(RequestContext.ctxToCtxUnknownSchema(ctx)).map { v =>
        DataStoreSettingValue(SystemSettings.schemaVersion, Some(v))
      }.map { schemaVersion =>
        val updatedSettings = settings.map { json =>
          // parse settings so can check for encrypted property
          val details = Try((json \ "attributes").as[DataStoreSettingValue])
          details.toEither match {
            case Left(e) =>
              logger.warn(s"Unable to parse data store setting $json", e)
              // A setting that cannot be parsed fails the whole import.
              throw e
            case Right(x) =>
              val settingName = x.propName
              logger.trace(s"Successfully parsed data store setting $settingName")
              val passphrase = maybePassphrase.getOrElse("")
              // A blank passphrase counts as none, so encrypted values are blanked instead of
              // decrypted.
              if (x.encrypted && !StringUtils.isBlank(passphrase)) {
                // decrypt with the passphrase and re-encrypt secured properties
                val updatedValue = x.value.map { v =>
                  // A blank stored value is kept as "" without an attempt to decrypt it.
                  if (!StringUtils.isBlank(v)) {
                    Try(encryptionUtils.decryptString(v, passphrase)).toEither match {
                      case Left(e) =>
                        val msg = s"Unable to decrypt encrypted value for $settingName - invalid passphrase"
                        logWriter.logError(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
                        logger.error(msg, e)
                        // A decrypt failure on any one setting aborts the entire import.
                        throw new ImportExportException(ErrorName.ImportFailedInvalidPassphrase)
                      case Right(x) =>
                        logger.debug(s"Successfully decrypted encrypted value for $settingName")
                        logger.debug(s"Re-encrypting value for $settingName")
                        // The value is encrypted again without the passphrase.
                        encryptionUtils.encryptString(x)
                    }
                  } else ""
                }
                x.copy(value = updatedValue)
              } else if (x.encrypted) {
                logger.warn(s"No passphrase is provided for encrypted property $settingName, not importing property value")
                // Some(v) becomes Some(""), and None stays None.
                x.copy(value = x.value.map(_ => ""))
              } else x
          }
        }
        logger.debug(s"Updating schemaVersion $schemaVersion")
        val updatedSettingsJson = updatedSettings.map(DataStoreSettingValue.DataStoreSettingValueIndexable.json)

        logger.debug(s"Updating current item with settings: ${updatedSettings.map(_.propName).mkString(", ")}")

        // The current schemaVersion setting is placed first, ahead of any schemaVersion row
        // carried in the file.
        val allUpdatedSettings = updatedSettingsJson.+:(DataStoreSettingValue.DataStoreSettingValueIndexable.json(schemaVersion))
        acc :+ (Tables.settings -> allUpdatedSettings)
      }
    }.getOrElse(Future.successful(acc))
  }

  /**
    * Build step lookup info needed by rest API for historical jobs
    *
    * @param acc accumulator
    * @return ImportAccumulator updated accumulator
    */
  private def buildStepLookup(acc: ImportAccumulator): ImportAccumulator = {
    logger.trace(s"Build step lookup information from imported diagrams")
    val maybeDiagrams= acc.data.get(Tables.diagrams)
    maybeDiagrams.map { diagrams =>
      val stepLookupInfo = diagrams.flatMap { diagramJson =>
        // Diagrams that fail to parse are skipped silently, and diagrams with version 0 contribute
        // no rows.
        Try((diagramJson \ "attributes").as[DataStoreWorkflowDiagram]).toOption.map { diagram =>
          if (diagram.diagramVersion > 0) DataStoreWorkflowDiagram.getStepLookupInfo(diagram)
          else Seq.empty
        }
      }.flatten
      // The stepLookup table is replaced even when no rows were built.
      acc :+ (Tables.stepLookup -> stepLookupInfo)
    }.getOrElse(acc)
  }

  /**
    * Extract parsed  job template automations from accumulator that also detects existing automations
    *
    * @param acc accumulator
    * @return Future of the updated accumulator, the parsed automations and the existing scheduled automations
    */
  private def checkJobTemplateAutomations(acc: ImportAccumulator, ctx: RequestContext)
  : Future[(ImportAccumulator, Seq[DataStoreAutomationDetails], Seq[DataStoreAutomation])] = {
    val maybeAutomations = acc.data.get(Tables.jobTemplateAutomatedCreation)
    // With no automation file, existing schedules are left alone because the returned list is
    // empty.
    maybeAutomations.map { automations =>
      val acc2 = acc :+ (Tables.jobTemplateAutomatedCreation -> Seq())
      logger.trace(s"automations $automations")
      val result = automations.map { json =>
        val details = Try((json \ "attributes").as[DataStoreAutomationDetails])
        details.toEither match {
          case Left(e) =>
            logger.warn(s"Unable to parse data store automation details $json", e)
            throw e
          case Right(x) =>
            logger.trace(s"Successfully parsed the automation creation details $x")
            x
        }
      }
      // If existing automations cannot be read, the import goes on as if there were none, so old
      // schedules are not deleted.
      configDB.getAllJobTemplateAutomations(ctx).recover {
        case e: Throwable =>
          logger.warn("Unable to retrieve existing job template automations to delete", e)
          Seq()
      }.map { existing =>
        // Only Scheduled automations are deleted. Other types stay.
        val existingSchedules = existing.filter(_.automationType == AutomationType.Scheduled)
        logger.trace(s"checkJobTemplateAutomations result=$result, existingSchedules=$existingSchedules")
        (acc2, result, existingSchedules)
      }
    }.getOrElse(Future.successful((acc, Seq(), Seq())))
  }

  /**
    * 1) Delete existing job automation schedules
    * 2) Import the job template automation schedules
    * 3) Returns the successfully and unsuccessfully imported automation schedules
    *
    * @param importedAutomations imported automation schedules
    * @param existingSchedules automation schedules previous defined in the organization
    * @return Future of the successfully and unsuccessfully imported automation schedules
    */
  private def importAutomationDetails(
      importedAutomations: Seq[DataStoreAutomationDetails],
      existingSchedules: Seq[DataStoreAutomation],
      currentUser: User,
      ctx: RequestContext)
  : Future[(Seq[DataStoreAutomationDetails], Seq[DataStoreAutomationDetails])] = {
    logger.debug(s"Existing schedules to delete $existingSchedules")
    // 1) delete existing job automation schedules
    FutureHelpers.seqFutures(existingSchedules)(s => {
      logger.trace(s"Deleting automation schedule $s")
      automationUtils.deleteSchedule(s.automationId, s.associatedId, s.createdBy, currentUser)(ctx)
    }).recover{case e: Throwable => Seq(false) }.map { deleteResults => // results are only logged
      logger.trace(s"deleteSchedule results $deleteResults")

      if(deleteResults.contains(false)) {
        logger.warn("Not all existing job template schedules could be deleted")
      }
      // 2) import the job template automation schedules
      logger.debug(s"Importing automation schedules $importedAutomations")
      deleteResults
    }.flatMap( _ => {
      if (importedAutomations.nonEmpty) {
        // An import failure becomes (Nil, Nil), which the caller reports as no automations
        // imported.
        automationUtils.importAutomationDetails(importedAutomations, currentUser)(ctx).recover {
          case e: Throwable =>
            logger.error(s"Failed to import job template automations to ${ctx.itemId}", e)
            (Nil, Nil)
        }
      }
      else
        Future.successful((Nil, Nil))
    })
  }

  /**
    * Gets the table definitions and properties extracted from a backup, attaches the properties to their tables and imports the table definitions.  An exception is thrown when a table exists in the backup metadata without any properties.  When the backup has no table definitions, the extended property definitions and xref records are cleared from the accumulator; when the backup has no table definitions entry, they are removed from the accumulator.
    *
    * @param acc accumulator
    * @param user currently logged in user importing configuration
    * @return Future of the updated accumulator, a flag to indicate whether any ext property tables have been imported _or_ existing ones are to be deleted, and the layerIds of the existing ext property tables
    */
  private def importExtPropertyTableDefinitions(acc: ImportAccumulator, user: User, ctx: RequestContext): Future[(ImportAccumulator, Boolean, Set[Int])] = {
    // get extended property table definitions from backup metadata
    val maybeTables = acc.data.get(Tables.jobExtPropertyTableDefinitions)
    // get extended property definitions from backup metadata
    val propertyMap = acc.data.getOrElse(Tables.jobExtPropertyDefinitions, Seq()).map { json =>
      (json \ "attributes").validate[DataStoreExtendedPropertyDefinition].handleJsError
    }.groupBy(_.tableId)
    // build extended property definitions
    maybeTables.map {tableJson =>
      // extract tables from json and store in Map
      if (tableJson.nonEmpty) {
        // check if user has needed privileges to create ext property tables
        val hasPublishPrivilege = user.privileges.contains(PortalPrivileges.publishFeatures)
        // The publish check applies only when there are tables to create.
        if (!hasPublishPrivilege) throw InsufficientPrivilegesException.fromName(ErrorName.JobTemplateInsufficientPrivilegesExtProperties)
        // attach properties to tables and build definitions
        val tables = tableJson.map { json =>
          val table = (json \ "attributes").validate[DataStoreExtendedPropertyTableDefinition].handleJsError
          val properties = propertyMap.getOrElse(table.tableId, Seq())
          // A table with no matching properties aborts the import and names the table.
          if (properties.isEmpty) throw new ImportExportException(ErrorName.ExtPropertyTableMissingProperties, Some(Seq(table.tableName)))
          table.copy(properties = properties)
        }
        // The existing layerIds are read before the import, so the new tables are never in the set
        // to delete.
        configDB
          .getAllJobExtPropTableLayerIds(ctx) // find layerIds of the existing ext property tables
          .map { ids => logger.debug(s"Found the following ext property table(s) to delete, layerIds $ids"); ids }
          .flatMap { ids =>
            configDB
              .importTableDefinitions(tables, buildInfo.isOnline)(ctx) // import the table definitions
              .map { importSuccess =>
                // A failed table import aborts the whole import before bulkReplace runs.
                if (!importSuccess) throw new ImportExportException(ErrorName.ExtPropertiesImportFailed)
                (acc, true, ids)
              }
          }
      } else {
        // An empty table file clears the property and xref rows. The flag is true only when there
        // are existing tables to delete.
        configDB
          .getAllJobExtPropTableLayerIds(ctx) // find layerIds of the existing ext property tables
          .map { ids => logger.debug(s"Found the following ext property table(s) to delete, layerIds $ids"); ids }
          .map { ids =>
            val acc2 = acc :+ (Tables.jobExtPropertyDefinitions -> Seq()) :+ (Tables.jobTemplatesToExtPropertyTableDefXref -> Seq()) // clear out jobExtPropertyDefs and xref rows
            ( acc2, ids.nonEmpty, ids)
          }
      }
    }.getOrElse {
      // With no table file, the existing tables and their rows are left untouched and nothing is
      // deleted.
      val acc2 = acc :- Tables.jobExtPropertyDefinitions :- Tables.jobTemplatesToExtPropertyTableDefXref // remove jobExtPropertyDefs and xref rows so they aren't persisted
      Future.successful(( acc2, false, Set.empty[Int]))
    }
  }
  
}
