package esri.workflow.models.da

import esri.workflow.da.featureLayer.Indexable
import play.api.libs.json._

/**
 * A role and its workflow privileges.
 */
case class DataStoreRole(roleName: String, workflowPrivileges: Seq[String])

object DataStoreRole {
  implicit val format: Format[DataStoreRole] = Json.format

  /**
   * For the REST API the privileges are a list; the data store keeps them as one comma-separated string.
   */
  def getWriter(forRest: Boolean): Writes[DataStoreRole] =
    if (forRest) format
    else role => Json.obj("roleName" -> role.roleName, "workflowPrivileges" -> role.workflowPrivileges.mkString(","))

  /** Reads a data store record. */
  object RoleReader {
    def read(hit: JsObject): DataStoreRole = {
      val attributes = hit \ "attributes"
      DataStoreRole((attributes \ "roleName").as[String],
        (attributes \ "workflowPrivileges").asOpt[String].getOrElse("").split(',').toSeq.filter(_.nonEmpty))
    }
  }
}

/**
 * A portal group that holds a role.
 */
case class RoleGroup(roleName: String, groupId: String, groupName: String)

object RoleGroup {
  implicit val format: Format[RoleGroup] = Json.format

  val RoleGroupIndexable: Indexable[RoleGroup] = Indexable.fromWrites

  /** Reads a data store record. */
  object RoleGroupReader {
    def read(hit: JsObject): RoleGroup = (hit \ "attributes").as[RoleGroup]
  }
}
