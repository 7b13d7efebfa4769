/*
 * Integration tests of the per-item database layer, run against one application that the companion
 * object starts before all tests and stops after them. JUnit makes a new instance for each test,
 * so each test gets a fresh random eight-character item id and works in its own schema, named
 * item_<id>. Helpers read a table's records or list the tables or views of that schema from
 * information_schema. The tests check item set-up, bulk replacement, extended-property tables, the
 * search view and dropping statements.
 */
package esri.workflow.da

import esri.workflow.WorkflowConstants.{SchemaVersions, Tables}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.{DataStoreAutomation, DataStoreExtendedPropertyDefinition, DataStoreExtendedPropertyTableDefinition}
import esri.workflow.models.rest.AutomationType
import esri.workflow.test.TestApp
import esri.workflow.test.TestApp.await
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application
import play.api.libs.json.Json.JsValueWrapper
import play.api.libs.json.{JsObject, Json}

import java.util.UUID
import scala.collection.immutable.TreeMap

object DataLayerTest {
  var app: Application = _

  @BeforeAll def start(): Unit = app = TestApp()

  @AfterAll def stop(): Unit = app.stop()

  /**
   * Builds a row in the {attributes: {...}} shape that db.records gives, so expected rows compare
   * with equals.
   */
  def record(fields: (String, JsValueWrapper)*): JsObject = Json.obj("attributes" -> Json.obj(fields: _*))
}

class DataLayerTest {
  import DataLayerTest._

  private val db = app.injector.instanceOf[Database]
  private val configDB = db.configDB
  private val adminDB = app.injector.instanceOf[AdminDB]
  private implicit val ctx: RequestContext = RequestContext("token", UUID.randomUUID().toString.take(8), SchemaVersions.latest)

  private def rows(table: String) = await(db.withItem(ctx.itemId)(db.records(_, ctx.itemId, table)))

  private def relations(kind: String) = await(db.withItem(ctx.itemId) { conn =>
    db.query(conn, s"SELECT table_name FROM information_schema.$kind WHERE table_schema = ?", s"item_${ctx.itemId}")(_.getString(1)).toSet
  })

  private def extPropsTables = relations("tables").filter(_.startsWith("extprops_"))

  /**
   * Its second property name holds double quotes inside it, which table creation has to accept for
   * these tests to pass.
   */
  private val permits = DataStoreExtendedPropertyTableDefinition("t1", "Permits",
    Seq(DataStoreExtendedPropertyDefinition("t1", "permitNumber"), DataStoreExtendedPropertyDefinition("t1", "issued \"date\"")))

  @Test def newItemGetsItsTablesAndSettings(): Unit = {
    assertEquals(SchemaVersions.latest, await(configDB.getSchemaVersion))
    assertTrue(await(adminDB.isSourceSchemaChangesEnabled))
    assertTrue(Tables.all.toSet.subsetOf(relations("tables")))
  }

  @Test def bulkReplaceReplacesOnlyTheNamedTables(): Unit = {
    val automation = record("automationId" -> "a1", "automationType" -> "Scheduled", "associatedId" -> "jt1", "createdBy" -> "me")
    await(configDB.bulkReplace(Seq(Tables.roles -> Seq(record("roleName" -> "r1"), record("roleName" -> "r2")),
      Tables.lookups -> Seq(record("lookupName" -> "l1")), Tables.jobTemplateAutomatedCreation -> Seq(automation))))
    assertEquals(Seq(DataStoreAutomation("a1", AutomationType.Scheduled, "jt1", "me")), await(configDB.getAllJobTemplateAutomations))
    // The second call names roles and lookups only: roles go from r1, r2 to r3, the empty Seq
    // clears lookups, and the automation table, not named, keeps its row.
    await(configDB.bulkReplace(Seq(Tables.roles -> Seq(record("roleName" -> "r3")), Tables.lookups -> Seq())))
    assertEquals(Seq(record("roleName" -> "r3")), rows(Tables.roles))
    assertEquals(Nil, rows(Tables.lookups))
    assertEquals(Seq(automation), rows(Tables.jobTemplateAutomatedCreation))
  }

  @Test def failingBulkReplaceLeavesTheItemAsItWas(): Unit = {
    await(configDB.bulkReplace(Seq(Tables.roles -> Seq(record("roleName" -> "r1")))))
    // Roles, listed first to be emptied, still holds r1 after the unknown table makes the call
    // fail, so nothing of the failed call is kept.
    assertThrows(classOf[Exception], () => await(configDB.bulkReplace(Seq(Tables.roles -> Nil, "noSuchTable" -> Nil))))
    assertEquals(Seq(record("roleName" -> "r1")), rows(Tables.roles))
  }

  @Test def extendedPropertyTablesAreCreatedCachedAndDropped(): Unit = {
    assertTrue(await(configDB.importTableDefinitions(Seq(permits), isOnline = false)))
    val first = await(configDB.getAllJobExtPropTableLayerIds)
    assertEquals(1, first.size)
    // The second table does not show until clearCachedData, so layer ids are read from a cache;
    // each id then has its own extprops_<id> table.
    assertTrue(await(configDB.importTableDefinitions(Seq(permits.copy(tableId = "t2")), isOnline = false)))
    assertEquals(first, await(configDB.getAllJobExtPropTableLayerIds))
    assertTrue(await(configDB.clearCachedData))
    val both = await(configDB.getAllJobExtPropTableLayerIds)
    assertEquals(2, both.size)
    assertEquals(both.map(id => s"extprops_$id"), extPropsTables)
    assertTrue(await(configDB.deleteExtPropsTablesByLayerIds(both, isOnline = false)))
    await(configDB.clearCachedData)
    assertEquals(Set(), await(configDB.getAllJobExtPropTableLayerIds))
    assertEquals(Set(), extPropsTables)
  }

  @Test def failedTableDefinitionsCreateNothing(): Unit = {
    // twice lists its first property again; importing it with permits gives false and leaves no
    // extprops table, not even the one for permits.
    val twice = permits.copy(properties = permits.properties :+ permits.properties.head)
    assertFalse(await(configDB.importTableDefinitions(Seq(permits, twice), isOnline = false)))
    assertEquals(Set(), extPropsTables)
  }

  @Test def searchViewIsRebuiltWithNativeSqlOnly(): Unit = {
    // Without native SQL no view is made; with it, a second rebuild replaces the view rather than
    // failing, leaving exactly SearchExtView.
    await(adminDB.rebuildSearchExtView(ctx.currentSchema, useNativeSql = false))
    assertEquals(Set(), relations("views"))
    await(configDB.importTableDefinitions(Seq(permits), isOnline = false))
    await(adminDB.rebuildSearchExtView(ctx.currentSchema, useNativeSql = true))
    await(adminDB.rebuildSearchExtView(ctx.currentSchema, useNativeSql = true))
    assertEquals(Set(Database.SearchExtView), relations("views"))
  }

  @Test def failedDropStatementGivesFalseAndTheNextRuns(): Unit = {
    await(configDB.importTableDefinitions(Seq(permits), isOnline = false))
    val table = extPropsTables.head
    // The first statement drops a view that is not there and gives false; the second still runs,
    // with {schema} and {table} filled from the map, and drops the table.
    val dropped = await(app.injector.instanceOf[DatabaseViewHelpers].dropDatabaseViews(db.configInfo,
      Seq("DROP VIEW {schema}.\"missing\"", "DROP TABLE {schema}.{table}"),
      TreeMap("{schema}" -> db.schema(ctx.itemId), "{table}" -> Database.quote(table))))
    assertEquals(Seq(false, true), dropped)
    assertEquals(Set(), extPropsTables)
  }
}
