package esri.workflow.da

import esri.workflow.WorkflowConstants.{SchemaVersions, SystemSettings, Tables}
import esri.workflow.models.da.DataStoreSettingValue
import javax.inject.{Inject, Singleton}
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsObject, Json}
import play.api.{Configuration, Logger}

import java.sql.{Connection, DriverManager, ResultSet}
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source
import scala.util.Using

/**
 * The data layer's PostgreSQL database, reached with `wmx.db.url`, `wmx.db.user` and `wmx.db.password`. Each item
 * keeps its tables in a schema of its own, created on first use from `esri/workflow/da/item-schema.sql`.
 */
@Singleton
class Database @Inject()(config: Configuration, cache: AsyncCacheApi)(implicit ec: ExecutionContext) {
  import Database._

  private val logger = Logger(this.getClass)
  private val url = config.get[String]("wmx.db.url")
  private val user = config.get[String]("wmx.db.user")
  private val password = config.get[String]("wmx.db.password")
  private val schemaFile = Using.resource(Source.fromResource("esri/workflow/da/item-schema.sql"))(_.mkString)
  private val itemsWithSchema = ConcurrentHashMap.newKeySet[String]()

  lazy val configDB: ConfigDB = new ConfigDB(this, cache)

  /** The connection details, as DatabaseViewHelpers reads them. */
  def configInfo: JsObject = Json.obj("url" -> url, "user" -> user, "password" -> password)

  def schema(itemId: String): String = quote(s"item_$itemId")

  /** A table or view of the item, quoted. */
  def table(itemId: String, name: String): String = s"${schema(itemId)}.${quote(name)}"

  /** Runs work on a connection in one transaction, once the item's schema exists. */
  def withItem[T](itemId: String)(work: Connection => T): Future[T] = Future {
    Using.resource(DriverManager.getConnection(url, user, password)) { conn =>
      conn.setAutoCommit(false)
      try {
        if (!itemsWithSchema.contains(itemId)) createSchema(conn, itemId)
        val result = work(conn)
        conn.commit()
        itemsWithSchema.add(itemId)
        result
      } catch {
        case e: Throwable =>
          conn.rollback()
          throw e
      }
    }
  }

  private def createSchema(conn: Connection, itemId: String): Unit = {
    logger.debug(s"Making sure the schema of $itemId exists")
    query(conn, "SELECT pg_advisory_xact_lock(hashtext(?))", itemId)(_ => ())
    Using.resource(conn.createStatement())(_.execute(schemaFile.replace("${schema}", schema(itemId))))
    val settings = table(itemId, Tables.settings)
    update(conn, s"INSERT INTO $settings (attributes) SELECT ?::jsonb WHERE NOT EXISTS (SELECT 1 FROM $settings WHERE attributes->>'propName' = ?)",
      Json.stringify(Json.toJson(DataStoreSettingValue(SystemSettings.schemaVersion, Some(SchemaVersions.latest)))), SystemSettings.schemaVersion)
  }

  def query[T](conn: Connection, sql: String, params: Any*)(row: ResultSet => T): Seq[T] =
    Using.resource(conn.prepareStatement(sql)) { statement =>
      params.zipWithIndex.foreach { case (p, i) => statement.setObject(i + 1, p) }
      Using.resource(statement.executeQuery()) { rs => Iterator.continually(rs).takeWhile(_.next()).map(row).toList }
    }

  def update(conn: Connection, sql: String, params: Any*): Int =
    Using.resource(conn.prepareStatement(sql)) { statement =>
      params.zipWithIndex.foreach { case (p, i) => statement.setObject(i + 1, p) }
      statement.executeUpdate()
    }

  /** Every row of an item's table, in the order written, as a record `{"attributes": {...}}`. */
  def records(conn: Connection, itemId: String, name: String): Seq[JsObject] =
    query(conn, s"SELECT attributes FROM ${table(itemId, name)} ORDER BY id")(rs => Json.obj("attributes" -> Json.parse(rs.getString(1))))

  /** Adds a row for each record's attributes to an item's table. */
  def insertRecords(conn: Connection, itemId: String, name: String, attributes: Seq[JsObject]): Unit =
    Using.resource(conn.prepareStatement(s"INSERT INTO ${table(itemId, name)} (attributes) VALUES (?::jsonb)")) { insert =>
      attributes.foreach { a =>
        insert.setString(1, Json.stringify(a))
        insert.addBatch()
      }
      insert.executeBatch()
    }

  /** The layer ids of the item's extended-property tables. */
  def extPropLayerIds(conn: Connection, itemId: String): Seq[Int] =
    query(conn, s"SELECT layer_id FROM ${table(itemId, ExtPropLayersTable)}")(_.getInt(1))

  /** Creates or replaces the item's job search view over its extended-property tables. */
  def createSearchExtView(conn: Connection, itemId: String): Unit = {
    val selects = extPropLayerIds(conn, itemId).map { layerId =>
      s"""SELECT $layerId AS "layerId", to_jsonb(t) AS "properties" FROM ${table(itemId, extPropsTable(layerId))} t"""
    }
    val body = if (selects.isEmpty) """SELECT NULL::integer AS "layerId", NULL::jsonb AS "properties" WHERE false"""
    else selects.mkString(" UNION ALL ")
    update(conn, s"CREATE OR REPLACE VIEW ${table(itemId, SearchExtView)} AS $body")
  }
}

object Database {
  val AdminTable = "admin"
  val ExtPropLayersTable = "extPropLayers"
  val SearchExtView = "jobSearchExt"

  /** The real table of an extended-property table definition. */
  def extPropsTable(layerId: Int): String = s"extprops_$layerId"

  def quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""
}
