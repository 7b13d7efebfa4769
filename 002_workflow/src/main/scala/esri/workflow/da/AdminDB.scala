package esri.workflow.da

import play.api.libs.json.JsObject

import scala.collection.immutable.TreeMap
import scala.concurrent.Future

class DatabaseViewHelpers {
  def dropDatabaseViews(configInfo: JsObject, dropStatements: Seq[String], tableMap: TreeMap[String, String]): Future[Seq[Boolean]] = ???
}
