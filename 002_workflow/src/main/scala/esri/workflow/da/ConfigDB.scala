package esri.workflow.da

import esri.workflow.WorkflowConstants.{SystemSettings, Tables}
import esri.workflow.da.Database._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.{DataStoreAutomation, DataStoreExtendedPropertyTableDefinition}
import org.apache.pekko.Done
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json.JsObject

import scala.concurrent.{ExecutionContext, Future}

/**
 * An item's configuration tables. The layer ids of its extended-property tables are cached until clearCachedData.
 */
class ConfigDB(db: Database, cache: AsyncCacheApi)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  private def layerIdsKey(itemId: String) = s"$itemId.extPropLayerIds"

  def getSchemaVersion(implicit ctx: RequestContext): Future[String] = db.withItem(ctx.itemId) { conn =>
    db.query(conn, s"SELECT attributes->>'value' FROM ${db.table(ctx.itemId, Tables.settings)} WHERE attributes->>'propName' = ? ORDER BY id",
      SystemSettings.schemaVersion)(_.getString(1)).head
  }

  /** Replaces the rows of each named table with the records' attributes, all in one transaction. */
  def bulkReplace(data: Seq[(String, Seq[JsObject])])(implicit ctx: RequestContext): Future[Done] = db.withItem(ctx.itemId) { conn =>
    data.foreach { case (name, records) =>
      db.update(conn, s"DELETE FROM ${db.table(ctx.itemId, name)}")
      db.insertRecords(conn, ctx.itemId, name, records.map(r => (r \ "attributes").as[JsObject]))
    }
    Done
  }

  def clearCachedData(implicit ctx: RequestContext): Future[Boolean] = cache.remove(layerIdsKey(ctx.itemId)).map(_ => true)

  def getAllJobTemplateAutomations(implicit ctx: RequestContext): Future[Seq[DataStoreAutomation]] = db.withItem(ctx.itemId) { conn =>
    db.records(conn, ctx.itemId, Tables.jobTemplateAutomatedCreation).map(r => (r \ "attributes").as[DataStoreAutomation])
  }

  def getAllJobExtPropTableLayerIds(implicit ctx: RequestContext): Future[Set[Int]] =
    cache.getOrElseUpdate(layerIdsKey(ctx.itemId))(db.withItem(ctx.itemId)(db.extPropLayerIds(_, ctx.itemId).toSet))

  /**
   * Creates a real table for each definition, with a text column for each property, and records its layer id.
   * False when they cannot all be created; then none is.
   */
  def importTableDefinitions(tables: Seq[DataStoreExtendedPropertyTableDefinition], isOnline: Boolean)
                            (implicit ctx: RequestContext): Future[Boolean] = db.withItem(ctx.itemId) { conn =>
    tables.foreach { definition =>
      val layerId = db.query(conn, s"INSERT INTO ${db.table(ctx.itemId, ExtPropLayersTable)} (table_name) VALUES (?) RETURNING layer_id",
        definition.tableName)(_.getInt(1)).head
      val columns = definition.properties.map(p => s"${quote(p.propertyName)} text").mkString(", ")
      db.update(conn, s"CREATE TABLE ${db.table(ctx.itemId, extPropsTable(layerId))} ($columns)")
    }
    true
  }.recover { case e: Exception =>
    logger.error(s"Unable to create the extended property tables of ${ctx.itemId}", e)
    false
  }

  /** Drops the tables and their layer ids; the search view, where there is one, is left over the tables that remain. */
  def deleteExtPropsTablesByLayerIds(layerIds: Set[Int], isOnline: Boolean)(implicit ctx: RequestContext): Future[Boolean] =
    db.withItem(ctx.itemId) { conn =>
      val hasSearchView = db.query(conn, "SELECT to_regclass(?) IS NOT NULL", db.table(ctx.itemId, SearchExtView))(_.getBoolean(1)).head
      layerIds.foreach { layerId =>
        db.update(conn, s"DROP TABLE IF EXISTS ${db.table(ctx.itemId, extPropsTable(layerId))} CASCADE")
        db.update(conn, s"DELETE FROM ${db.table(ctx.itemId, ExtPropLayersTable)} WHERE layer_id = ?", layerId)
      }
      if (hasSearchView) db.createSearchExtView(conn, ctx.itemId)
      true
    }
}
