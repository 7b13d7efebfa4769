/*
 * Integration tests of importing a zipped configuration export into one item, run against an
 * application whose server secret key is set. zip writes named JSON entries into a temporary file,
 * and export holds one entry of every kind, with an SMTP password encrypted under a hash of
 * "passphrase", the default passphrase of importing. Each import publishes a SendNotification on
 * the actor system's event stream, which the recorder collects and notified waits for, so a test
 * reads one notification per import in order. Before-and-after snapshots of every table show that
 * a failed import changes nothing.
 */
package esri.workflow.models.importExport

import com.esri.secure.crypto.{HashCrypto, SymmetricCrypto}
import esri.workflow.WorkflowConstants._
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{AdminDB, Database}
import esri.workflow.da.DataLayerTest.record
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.test.TestApp.await
import esri.workflow.test.{Recorder, TestApp}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application
import play.api.libs.Files.{SingletonTemporaryFileCreator, TemporaryFile}
import play.api.libs.json.{JsValue, Json}

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.{ZipEntry, ZipOutputStream}
import scala.util.{Try, Using}

object ImporterTest {
  var app: Application = _
  /**
   * Imported encrypted settings are re-encrypted so that a hash of this key decrypts them, as
   * importsEveryEntryKind checks.
   */
  val secret = "the-test-server-secret-key-of-32-chars"

  @BeforeAll def start(): Unit = app = TestApp("play.http.secret.key" -> secret)

  @AfterAll def stop(): Unit = app.stop()
}

class ImporterTest {
  import ImporterTest._

  private val db = app.injector.instanceOf[Database]
  private val importer = app.injector.instanceOf[Importer]
  private val notifications = Recorder.eventStream(app.actorSystem, classOf[SendNotification])
  private implicit val ctx: RequestContext = RequestContext("token", UUID.randomUUID().toString.take(8), SchemaVersions.latest)
  private val publisher = User("publisher", Seq(PortalPrivileges.publishFeatures))

  /**
   * The same derivation turns both the passphrase and the server secret into keys: a hash of the
   * string's UTF-8 bytes.
   */
  private def key(secret: String) = app.injector.instanceOf[HashCrypto].hash(secret.getBytes(StandardCharsets.UTF_8))

  private val crypto = app.injector.instanceOf[SymmetricCrypto]

  private def zip(entries: (String, JsValue)*): TemporaryFile = {
    val file = SingletonTemporaryFileCreator.create("export", ".zip")
    // Using closes the stream, which finishes the zip, before the file is returned for import.
    Using.resource(new ZipOutputStream(Files.newOutputStream(file.path))) { out =>
      entries.foreach { case (name, json) =>
        out.putNextEntry(new ZipEntry(name))
        out.write(Json.toBytes(json))
      }
    }
    file
  }

  private val export: Map[String, JsValue] = Map(
    Filenames.info -> Json.obj(schemaVersionProperty -> "2.1.0"),
    Filenames.diagram -> Json.arr(Json.obj("diagramId" -> "d1", "diagramVersion" -> 2, "steps" -> Json.arr(Json.obj("id" -> "s1", "name" -> "Start")))),
    Filenames.roles -> Json.arr(Json.obj("roleName" -> "Admins", "workflowPrivileges" -> Json.arr(Privileges.AdminAdvanced)),
      Json.obj("roleName" -> "Users", "workflowPrivileges" -> Json.arr("ViewJobs"))),
    Filenames.roleGroups -> Json.arr(Json.obj("roleName" -> "Users", "groupId" -> "g2", "groupName" -> "Editors")),
    Filenames.lookups -> Json.arr(Json.obj("lookupType" -> "priority")),
    Filenames.settings -> Json.arr(Json.obj("propName" -> "color", "value" -> "blue"),
      Json.obj("propName" -> "smtpPassword", "value" -> crypto.encrypt("mail secret", key("passphrase")), "encrypted" -> true)),
    Filenames.searches -> Json.arr(Json.obj("searchName" -> "Mine")),
    Filenames.shareRelationships -> Json.arr(Json.obj("shareId" -> "sh1")),
    Filenames.templates -> Json.arr(Json.obj("templateName" -> "Letter")),
    Filenames.jobTemplates -> Json.arr(Json.obj("jobTemplateId" -> "jt1")),
    Filenames.jobTemplateAutomatedCreation -> Json.arr(Json.obj("automationId" -> "a1", "automationType" -> "Scheduled",
      "associatedId" -> "jt1", "createdBy" -> "someone")),
    Filenames.jobExtPropertyTableDefinitions -> Json.arr(Json.obj("tableId" -> "t1", "tableName" -> "Permits")),
    Filenames.jobExtPropertyDefinitions -> Json.arr(Json.obj("tableId" -> "t1", "propertyName" -> "permitNumber")),
    Filenames.jobTemplatesToExtPropertyTableDefXref -> Json.arr(Json.obj("jobTemplateId" -> "jt1", "tableId" -> "t1")))

  /**
   * Try keeps a failed import as a value, so failure cases can go on to check its notification and
   * the tables.
   */
  private def importing(file: TemporaryFile, passphrase: Option[String] = Some("passphrase"), user: User = publisher) =
    Try(await(importer.importConfiguration(file, passphrase, OrgInfo(user), ctx)))

  private def rows(table: String) = await(db.withItem(ctx.itemId)(db.records(_, ctx.itemId, table)))

  private def item = Tables.all.map(table => table -> rows(table)).toMap

  private def notified = notifications.poll(5, SECONDS)

  @Test def importsEveryEntryKind(): Unit = {
    // Seeds an existing admin role, Owners, held by group g1, before the import replaces the
    // roles.
    await(db.configDB.bulkReplace(Seq(
      Tables.roles -> Seq(record("roleName" -> "Owners", "workflowPrivileges" -> Privileges.AdminAdvanced)),
      Tables.roleGroups -> Seq(record("roleName" -> "Owners", "groupId" -> "g1", "groupName" -> "Owners group")))))
    assertTrue(importing(zip(export.toSeq: _*)).isSuccess)

    assertEquals(SendNotification(ctx.itemId, Notification(MessageType.ImportCompleted, ImportCompletedNotificationMessage(ctx.itemId))), notified)
    assertEquals(Seq(record("roleName" -> "Admins", "workflowPrivileges" -> Privileges.AdminAdvanced),
      record("roleName" -> "Users", "workflowPrivileges" -> "ViewJobs")), rows(Tables.roles))
    // The export's Users to g2 link is kept, and g1, which held the AdminAdvanced role before, is
    // now linked to the imported role with that privilege, Admins.
    assertEquals(Set(record("roleName" -> "Users", "groupId" -> "g2", "groupName" -> "Editors"),
      record("roleName" -> "Admins", "groupId" -> "g1", "groupName" -> "Owners group")), rows(Tables.roleGroups).toSet)
    val settings = rows(Tables.settings).map(r => (r \ "attributes" \ "propName").as[String] -> (r \ "attributes" \ "value").as[String])
    // The stored schema version is the latest one rather than the export's 2.1.0, then comes
    // color, then smtpPassword, whose value the server key, not the passphrase, now decrypts.
    assertEquals(Seq(SystemSettings.schemaVersion -> SchemaVersions.latest, "color" -> "blue"), settings.take(2))
    assertEquals("mail secret", crypto.decrypt(settings(2)._2, key(secret)))
    // The diagram's one step becomes a step lookup row carrying the diagram id and version beside
    // the step's id and name.
    assertEquals(Seq(record("diagramId" -> "d1", "diagramVersion" -> 2, "stepId" -> "s1", "stepName" -> "Start")), rows(Tables.stepLookup))
    Seq(Tables.lookups, Tables.searches, Tables.shareRelationships, Tables.templates, Tables.jobTemplates,
      Tables.jobExtPropertyDefinitions, Tables.jobTemplatesToExtPropertyTableDefXref).foreach(table => assertEquals(1, rows(table).size, table))
    assertEquals(Seq("a1"), rows(Tables.jobTemplateAutomatedCreation).map(r => (r \ "attributes" \ "automationId").as[String]))
    assertEquals(Seq(record("tableId" -> "t1", "tableName" -> "Permits")), rows(Tables.jobExtPropertyTableDefinitions))
    assertEquals(1, await(db.configDB.getAllJobExtPropTableLayerIds).size)
  }

  @Test def secondImportReplacesTheExtendedPropertyTablesAndKeepsTheSchemaVersion(): Unit = {
    assertTrue(importing(zip(export.toSeq: _*)).isSuccess)
    // Drains the first import's notification so the next poll reads the second one's.
    notified
    // The second export claims schema 2.1.0 in its settings and swaps table t1 for t2 with
    // property inspector.
    val older = export ++ Seq(Filenames.settings -> Json.arr(Json.obj("propName" -> SystemSettings.schemaVersion, "value" -> "2.1.0")),
      Filenames.jobExtPropertyTableDefinitions -> Json.arr(Json.obj("tableId" -> "t2", "tableName" -> "Inspections")),
      Filenames.jobExtPropertyDefinitions -> Json.arr(Json.obj("tableId" -> "t2", "propertyName" -> "inspector")),
      Filenames.jobTemplatesToExtPropertyTableDefXref -> Json.arr(Json.obj("jobTemplateId" -> "jt1", "tableId" -> "t2")))
    assertTrue(importing(zip(older.toSeq: _*)).isSuccess)
    assertEquals(SendNotification(ctx.itemId, Notification(MessageType.ImportCompleted, ImportCompletedNotificationMessage(ctx.itemId))), notified)
    val (layerIds, tables, viewed) = await(db.withItem(ctx.itemId) { conn =>
      val layerIds = db.extPropLayerIds(conn, ctx.itemId)
      // The insert into the inspector column shows that the remaining extended-property table was
      // built from t2's definition.
      db.update(conn, s"INSERT INTO ${db.table(ctx.itemId, Database.extPropsTable(layerIds.head))} (inspector) VALUES ('me')")
      // A setting written again keeps its place.
      db.update(conn, s"UPDATE ${db.table(ctx.itemId, Tables.settings)} SET attributes = attributes WHERE attributes->>'value' = ?", SchemaVersions.latest)
      (layerIds, db.query(conn, "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_name LIKE 'extprops%'",
        s"item_${ctx.itemId}")(_.getString(1)), db.query(conn, s"SELECT \"layerId\" FROM ${db.table(ctx.itemId, Database.SearchExtView)}")(_.getInt(1)))
    })
    // One layer id remains: its extprops table is the only one in the schema, the search view
    // lists just it, and the schema version stays the latest.
    assertEquals(1, layerIds.size)
    assertEquals(layerIds.map(Database.extPropsTable), tables)
    assertEquals(layerIds, viewed)
    assertEquals(SchemaVersions.latest, await(db.configDB.getSchemaVersion))
  }

  @Test def failedImportsLeaveTheItemUnchanged(): Unit = {
    val before = item
    val withoutPublishing = User("viewer", Nil)
    // Each case breaks one thing: no info entry, a newer schema 9.0.0, a wrong passphrase for the
    // encrypted setting, table definitions without their properties, and a user lacking the
    // publish privilege.
    val cases = Seq(
      FailureCase("CorruptConfiguration", zip((export - Filenames.info).toSeq: _*)),
      FailureCase("ConfigNewerSchema", zip((export + (Filenames.info -> Json.obj(schemaVersionProperty -> "9.0.0"))).toSeq: _*)),
      FailureCase("ImportFailedInvalidPassphrase", zip(export.toSeq: _*), passphrase = Some("wrong")),
      FailureCase("ExtPropertyTableMissingProperties", zip((export - Filenames.jobExtPropertyDefinitions).toSeq: _*)),
      FailureCase("JobTemplateInsufficientPrivilegesExtProperties", zip(export.toSeq: _*), user = withoutPublishing))
    cases.foreach { c =>
      // Each failure must publish ImportFailed with the case's code and leave every table equal to
      // the snapshot.
      assertTrue(importing(c.file, c.passphrase, c.user).isFailure, c.code)
      assertEquals(SendNotification(ctx.itemId, Notification(MessageType.ImportFailed, ImportFailedNotificationMessage(ctx.itemId, c.code))), notified)
      assertEquals(before, item, c.code)
    }
    // Overwrites the admin attributes to forbid source schema changes, which makes an otherwise
    // valid import fail with SourceSchemaChangesNotAllowed.
    await(db.withItem(ctx.itemId)(db.update(_, s"UPDATE ${db.table(ctx.itemId, Database.AdminTable)} SET attributes = '{\"sourceSchemaChangesAllowed\": false}'")))
    assertFalse(await(app.injector.instanceOf[AdminDB].isSourceSchemaChangesEnabled))
    assertTrue(importing(zip(export.toSeq: _*)).isFailure)
    assertEquals(SendNotification(ctx.itemId, Notification(MessageType.ImportFailed, ImportFailedNotificationMessage(ctx.itemId, "SourceSchemaChangesNotAllowed"))), notified)
    assertEquals(before, item)
  }

  /**
   * Defaults match those of importing, so a case names only what it changes.
   */
  private case class FailureCase(code: String, file: TemporaryFile, passphrase: Option[String] = Some("passphrase"), user: User = publisher)
}
