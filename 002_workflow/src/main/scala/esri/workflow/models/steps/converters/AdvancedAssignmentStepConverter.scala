/*
 * Rewrites an advanced assignment step's action arguments so its spatial assignment points at a
 * centralized data reference instead of a portal item. The override parses the step's JSON args
 * and pulls the table alias and portal item info from the existing data. It then calls the private
 * worker, which converts the feature service through the inherited converter and passes along the
 * shared map of pending reference futures. The worker rebuilds the args with a new table
 * definition and wraps them in a conversion result.
 */
package esri.workflow.models.steps.converters

import java.util.concurrent.ConcurrentHashMap
import javax.inject.{Inject, Singleton}

import esri.workflow.da.featureLayer._
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps._
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.{WMXStringUtils, WorkflowBuildInfo}
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * As a singleton, one instance and its injected clients serve all requests; per-request state
 * arrives only through the implicit RequestContext and method arguments.
 */
@Singleton
class AdvancedAssignmentStepConverter @Inject()(protected val stringUtils: WMXStringUtils,
                                                protected val contentClient: PortalContentClient,
                                                protected val client: FeatureLayerFactory,
                                                protected val logWriter: LogWriter,
                                                protected val buildInfo: WorkflowBuildInfo)
                                               (implicit protected val ec: ExecutionContext) extends StepWithFeatureServiceConverter {
  protected val logger = Logger(this.getClass)

  /**
   * The returned future fails only if the feature service conversion future fails or an exception
   * is thrown while the args are rebuilt; otherwise it reports success.
   */
  private def convertImpl(args: AdvancedAssignmentArgsDecentralized, maybeSpatialData: Option[(String, CentralizedDataReferencePortalItemInfo)], dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], step: Step)
                         (implicit ctx: RequestContext): Future[ConversionResult] = {

    // Without spatial data this completes with None and never touches the shared reference map.
    val future: Future[Option[Either[String, AbstractCentralizedDataReference]]] =
      maybeSpatialData match {
        case Some((alias, portalItem)) =>
          convertFeatureService(alias, portalItem, dataReferenceFutures)
        case None => Future.successful(None)
      }

    future
      .map { maybeConversionResult =>
        val newSpatialAssignmentOptions =
          // This gives None when the conversion was skipped, spatialData is absent or existingData
          // is absent. The rebuilt args then carry no spatial assignment options.
          for {
            conversionResult <- maybeConversionResult
            spatialData <- args.spatialData
            existingData <- spatialData.existingData
          } yield {
            val maybeFeatureLayerTableDefinition =
              conversionResult match {
                // A failed conversion keeps the assigned type but drops the table definition. The
                // error message is discarded.
                case Left(msg) => None
                case Right(dataRef) =>
                  // Pairs the converted reference's id with the original layer id and link id. For
                  // example, a reference with id "ref1" and layer id 3 points the step at layer 3
                  // of "ref1".
                  Some(FeatureLayerTableDefinition(
                    dataRef.id,
                    existingData.layerId.toInt,
                    existingData.linkId
                  ))
              }

            SpatialAssignmentOptions(spatialData.assignedType, maybeFeatureLayerTableDefinition)
          }

        val jsonArgs =
          // Every other assignment setting is copied unchanged; only the spatial options are
          // replaced.
          Json.toJson(
            AdvancedAssignmentArgs(args.assignmentMethod, args.userDefinedAssignmentOptions, newSpatialAssignmentOptions,
              args.userPrompt, args.forceGroupAssignment, args.automaticallySwitchAssignment,
              args.canComment, args.commentRequired)
          )

        // The step counts as modified only when spatial options were produced. The args are
        // rewritten either way.
        ConversionResult(success = true, step.copyActionArgs(jsonArgs), newSpatialAssignmentOptions.isDefined)
      }
  }

  override protected def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                                                   spatialDataReferences: Seq[FeatureServiceDataReference])
                                                                  (implicit ctx: RequestContext): Option[Future[ConversionResult]] = {
    // A step without args yields None rather than a conversion result.
    step.action.args map {
      jsArgs =>
        (Try {
          // Any exception thrown in this block, including one from validation, is captured by the
          // Try and returned as a failed future instead of being thrown to the caller.
          val args = jsArgs.validate[AdvancedAssignmentArgsDecentralized].handleJsError

          val maybeSpatialData =
            // Only args with both spatialData and existingData lead to a feature service
            // conversion. The portal type is wrapped in Some because the portal item info takes an
            // optional type.
            for {
              spatialData <- args.spatialData
              existingData <- spatialData.existingData
            } yield {
              (existingData.tableAlias,
                CentralizedDataReferencePortalItemInfo(existingData.itemId, Some(existingData.portalType), existingData.portalUrl))
            }

          convertImpl(args, maybeSpatialData, dataReferenceFutures, step)
        }).tryToFuture
    }
  }
}
