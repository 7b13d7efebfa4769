package esri.workflow.utils

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.DataStoreRole.RoleReader
import esri.workflow.models.da.RoleGroup.RoleGroupReader
import esri.workflow.models.portal.{PortalGroup, User}
import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Workflow privileges, which the item's roles hold and its role groups give to portal groups.
 */
@Singleton
class PrivilegeUtils @Inject()(db: Database)(implicit ec: ExecutionContext) {
  /** The groups that hold a role with the privilege. */
  def getGroupsWithPrivilege(user: User, privilege: String)(implicit ctx: RequestContext): Future[Seq[PortalGroup]] =
    db.withItem(ctx.itemId) { conn =>
      val roles = db.records(conn, ctx.itemId, Tables.roles).map(RoleReader.read).filter(_.workflowPrivileges.contains(privilege)).map(_.roleName)
      db.records(conn, ctx.itemId, Tables.roleGroups).map(RoleGroupReader.read).filter(rg => roles.contains(rg.roleName))
        .map(rg => PortalGroup(rg.groupId, rg.groupName)).distinct
    }
}
