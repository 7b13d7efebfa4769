package esri.workflow.da

import esri.workflow.da.Database._
import esri.workflow.da.featureLayer.RequestContext
import javax.inject.{Inject, Singleton}
import org.apache.pekko.Done
import play.api.Logger
import play.api.libs.json.JsObject

import scala.collection.immutable.TreeMap
import scala.concurrent.{ExecutionContext, Future}

class DatabaseViewHelpers {
  def dropDatabaseViews(configInfo: JsObject, dropStatements: Seq[String], tableMap: TreeMap[String, String]): Future[Seq[Boolean]] = ???
}

/**
 * An item's admin record and its job search view.
 */
@Singleton
class AdminDB @Inject()(db: Database, viewHelpers: DatabaseViewHelpers)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)
  private val SchemaToken = "{schema}"

  def isSourceSchemaChangesEnabled(implicit ctx: RequestContext): Future[Boolean] = db.withItem(ctx.itemId) { conn =>
    db.records(conn, ctx.itemId, AdminTable).exists(r => (r \ "attributes" \ "sourceSchemaChangesAllowed").asOpt[Boolean].contains(true))
  }

  /**
   * With native SQL, drops the item's job search view over its extended-property tables and creates it again;
   * without, there is no SQL view to build.
   */
  def rebuildSearchExtView(schemaVersion: String, useNativeSql: Boolean)(implicit ctx: RequestContext): Future[Done] =
    if (!useNativeSql) Future.successful(Done)
    else {
      logger.debug(s"Rebuilding the job search view of ${ctx.itemId} at schema version $schemaVersion")
      val drop = s"DROP VIEW IF EXISTS $SchemaToken.${quote(SearchExtView)}"
      viewHelpers.dropDatabaseViews(db.configInfo, Seq(drop), TreeMap(SchemaToken -> db.schema(ctx.itemId))).flatMap { _ =>
        db.withItem(ctx.itemId) { conn =>
          db.createSearchExtView(conn, ctx.itemId)
          Done
        }
      }
    }
}
