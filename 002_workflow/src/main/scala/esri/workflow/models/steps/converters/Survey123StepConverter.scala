/*
 * Rewrites a Survey123 step's decentralized arguments so they point at a shared survey data
 * reference. A step with no args yields None. Otherwise its args are parsed and a key is built
 * from the survey id and name. That key looks up or creates a data-reference future in the map
 * shared across steps, and creating it asks the portal client whether the item is a Form. When the
 * future yields a reference, the step gets new args carrying that reference's id.
 */
package esri.workflow.models.steps.converters

import java.util.concurrent.ConcurrentHashMap
import javax.inject.{Inject, Singleton}

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps.{Survey123StepArgs, Survey123StepArgsDecentralized}
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.WMXStringUtils
import play.api.Logger
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class Survey123StepConverter @Inject()(val stringUtils: WMXStringUtils, val client: PortalContentClient, val logWriter: LogWriter)
                                 (implicit protected val ec: ExecutionContext) extends StepConverter
{
  protected val logger: Logger = Logger(this.getClass)

  private def validateSurvey123Form(portalItem: CentralizedDataReferencePortalItemInfo)(implicit ctx: RequestContext): Future[Boolean] = {
    // The request token is sent only for items on the current portal; other portals get no token.
    val maybeToken = if (portalItem.portalType.contains(PortalType.Current)) Some(ctx.token) else None
    client.getItem(portalItem.itemId, portalItem.portalType, portalItem.portalUrl, maybeToken) map { result =>
      result.`type`.exists(_.equals("Form"))
    } recover {
      // Any lookup failure counts as "not a Form", so the data reference is still created with
      // isValid false instead of failing the conversion.
      case _: Throwable => false
    }
  }

  override def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Option[Future[ConversionResult]] =
  {
    step.action.args.map { jsArgs =>
      Try {
        // Replace the step's survey item id with the id of a survey data reference
        val args = jsArgs.validate[Survey123StepArgsDecentralized].handleJsError
        val key = StepConverter.buildPortalItemKey(args.surveyId, args.name)
        // computeIfAbsent creates at most one future per key, so two steps naming the same survey
        // and name share one reference and one generated id.
        val dataRefFuture = dataReferenceFutures.computeIfAbsent(key, _ => {
          val id = stringUtils.uniqueId()

          val cdrPortalItemInfo = CentralizedDataReferencePortalItemInfo(args.surveyId, Some(args.portalType), args.portalUrl)
          validateSurvey123Form(cdrPortalItemInfo) map { isValid =>
            Right(SurveyDataReference(id, args.name, isValid, cdrPortalItemInfo))
          }
        })

        // This runs after the shared future completes, so steps sharing a key all see the same
        // outcome.
        dataRefFuture.map {
          case Left(_) =>
            // If the data reference was not added successfully, mark the step as not converted.
            ConversionResult(false, step, false)
          case Right(dataRef) =>
            // Since the data reference was added successfully, mark the step as converted.
            val newArgs = Survey123StepArgs(dataRef.id, args.surveyMode, args.surveyRecordType,
              args.relationshipType, args.isExpandedView)

            // Replace the step arguments with a reference to the data reference
            val jsonArgs = Json.toJson(newArgs)
            val newStep = step.copyActionArgs(jsonArgs)
            ConversionResult(true, newStep, true)
        }
      }.tryToFuture
    }
  }
}
