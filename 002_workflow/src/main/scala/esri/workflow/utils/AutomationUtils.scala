package esri.workflow.utils

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.{DataStoreAutomation, DataStoreAutomationDetails}
import esri.workflow.models.portal.User
import javax.inject.{Inject, Singleton}

import scala.concurrent.{ExecutionContext, Future}

/**
 * The item's job template automations, kept in its automations table.
 */
@Singleton
class AutomationUtils @Inject()(db: Database)(implicit ec: ExecutionContext) {
  /** Removes the automation of the job template; true once it is gone. */
  def deleteSchedule(automationId: String, associatedId: String, createdBy: String, user: User)(implicit ctx: RequestContext): Future[Boolean] =
    db.withItem(ctx.itemId) { conn =>
      db.update(conn, s"DELETE FROM ${db.table(ctx.itemId, Tables.jobTemplateAutomatedCreation)} WHERE attributes->>'automationId' = ? AND attributes->>'associatedId' = ?", automationId, associatedId)
      true
    }

  /** Adds the automations; those that are not whole automation records fail. Gives (imported, failed). */
  def importAutomationDetails(details: Seq[DataStoreAutomationDetails], user: User)
                             (implicit ctx: RequestContext): Future[(Seq[DataStoreAutomationDetails], Seq[DataStoreAutomationDetails])] = {
    val (valid, invalid) = details.partition(_.attributes.validate[DataStoreAutomation].isSuccess)
    db.withItem(ctx.itemId) { conn =>
      db.insertRecords(conn, ctx.itemId, Tables.jobTemplateAutomatedCreation, valid.map(_.attributes))
      (valid, invalid)
    }
  }
}
