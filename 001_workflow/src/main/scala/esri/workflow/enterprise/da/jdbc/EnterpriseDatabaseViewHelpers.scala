package esri.workflow.enterprise.da.jdbc

import esri.workflow.da.DatabaseViewHelpers
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json.JsObject

import java.sql.DriverManager
import scala.collection.immutable.TreeMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try, Using}

/**
 * Drops database views over JDBC, with the connection details (url, user, password) that the data layer gives.
 */
class EnterpriseDatabaseViewHelpers @Inject()(implicit ec: ExecutionContext) extends DatabaseViewHelpers {
  private val logger = Logger(this.getClass)

  /**
   * Runs the statements in order, each with the tableMap keys replaced by their values, and gives for each whether
   * it ran; a failed one does not stop the next.
   */
  override def dropDatabaseViews(configInfo: JsObject, dropStatements: Seq[String], tableMap: TreeMap[String, String]): Future[Seq[Boolean]] = Future {
    Using.resource(DriverManager.getConnection((configInfo \ "url").as[String], (configInfo \ "user").as[String],
      (configInfo \ "password").as[String])) { conn =>
      dropStatements.map { statement =>
        val sql = tableMap.foldLeft(statement) { case (s, (key, value)) => s.replace(key, value) }
        Try(Using.resource(conn.createStatement())(_.execute(sql))) match {
          case Success(_) => true
          case Failure(e) =>
            logger.warn(s"Unable to run $sql", e)
            false
        }
      }
    }
  }
}
