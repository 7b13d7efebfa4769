/*
 * Rewrites a workflow step's data-source arguments so that they name centralized spatial data
 * reference ids instead of portal item ids. The step's JSON args are parsed into the args type for
 * its step type, and the selected sources are resolved against the supplied feature service data
 * references, in some cases requiring a capability. The args are then written back into a copy of
 * the step, and the result is wrapped in a Future. Exceptions from parsing or resolution,
 * including an unsupported step type, are caught by Try and handed to tryToFuture.
 */
package esri.workflow.models.steps.converters

import esri.workflow.WorkflowConstants.StepTypes
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.WorkflowInternalException
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest.diagram.{AbstractCentralizedDataReference, FeatureServiceDataReference, FeatureServiceDataReferenceCapabilities, Step}
import esri.workflow.models.steps._
import esri.workflow.models.steps.dataQualityRules.DataQualityRulesArgs
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.{DataSourceArgs, WMXStringUtils, WorkflowBuildInfo}
import play.api.Logger
import play.api.libs.json.Json

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Converts data source args to CDR by parsing the 'args' value
 * Searches for & replaces selected sources
 */
class DataSourceArgsStepConverter @Inject() (protected val stringUtils: WMXStringUtils,
                                             protected val contentClient: PortalContentClient,
                                             protected val client: FeatureLayerFactory,
                                             protected val logWriter: LogWriter,
                                             protected val buildInfo: WorkflowBuildInfo)
                                            (implicit protected val ec: ExecutionContext)
  extends StepWithFeatureServiceConverter {

  protected val logger: Logger = Logger(this.getClass)

  /**
   * If arcade sources are not empty, set selected sources to None
   * If selected sources are not empty then return a filtered list
   * If no selected sources exist, return a list of all spatial data sources available in the
   * data source references
   * Throws if no matching data source reference is found
   * @param maybeSelectedSources The selected sources of a step
   * @param maybeArcadeSources The arcade sources of a step
   * @param featureServiceDataReferences The available spatial data source references for a given version
   * @param additionalRequiredCapabilities Capabilities a validated data source reference must have
   * @return The ids of the matching data source references
   */
  private def convertSpatialDataSourceArgs(maybeSelectedSources: Option[Seq[String]], maybeArcadeSources: Option[String],
                                           featureServiceDataReferences: Seq[FeatureServiceDataReference],
                                           additionalRequiredCapabilities: Seq[FeatureServiceDataReferenceCapabilities] = Nil)
                                          (implicit ctx: RequestContext): Option[Seq[String]] = {
    // The list is filtered only when capabilities are required. A reference that is not validated
    // passes whatever its capabilities are, but a validated one must list every required
    // capability. For example, when SupportsDataQuality is required, a validated reference whose
    // capabilities are None is dropped, while an unvalidated one is kept.
    val filteredFsDataReferences = if (additionalRequiredCapabilities.isEmpty) featureServiceDataReferences
    else {
      featureServiceDataReferences.filter { fs =>
        additionalRequiredCapabilities.forall { capability =>
          !fs.isValidated || fs.capabilities.getOrElse(Nil).exists(x => x == capability)
        }
      }
    }

    (maybeArcadeSources, maybeSelectedSources) match {
      // An arcade source takes precedence over any selected sources, so the result is None even
      // when selected sources are present.
      case (Some(_), _) => None
      // No selection means all sources. This branch fails only when the capability filter left
      // nothing.
      case (None, None) =>
        if (filteredFsDataReferences.isEmpty) {
          val msg = s"All data sources is selected, but no valid spatial data sources were found"
          logger.error(msg)
          logWriter.logError(msg)(ctx)
          throw new WorkflowInternalException(msg)
        }
        Some(filteredFsDataReferences.map(_.id))
      // Each selected portal item id is mapped to the id of the first filtered reference with that
      // item id. Ids with no match are silently dropped, so selecting "a" and "b" when only "b"
      // matches yields one id. Only a selection where every id misses throws.
      case (_, Some(selectedSources)) =>
        val results = selectedSources.flatMap { itemId =>
          filteredFsDataReferences.find(x => x.portalItem.itemId == itemId).map(_.id)
        }
        if (results.isEmpty) {
          val msg = s"Could not find any valid selected sources in ${maybeSelectedSources.getOrElse(Nil).mkString(",")}"
          logger.error(msg)
          logWriter.logError(msg)(ctx)
          throw new WorkflowInternalException(msg)
        }
        Some(results)
    }
  }

  /**
   * Yields None when the step has no args, so steps without args are not converted here.
   */
  override protected def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: Seq[FeatureServiceDataReference])
                                                                  (implicit ctx: RequestContext): Option[Future[ConversionResult]] = {
    val stepType = step.action.actionType
    step.action.args.map { jsArgs =>
      Try {
        val (jsonArgs, isArcadeSourceEmpty) = stepType match {
          case StepTypes.SetVersion =>
            val args = jsArgs.validate[SetVersionArgs].handleJsError
            // SetVersion has a single data source, so it is wrapped in a one-element Seq and the
            // first resolved id is kept. When there is no data source and no arcade source, the
            // all-sources branch applies and head picks the first filtered reference.
            val newArgs = args.copy(dataSource = convertSpatialDataSourceArgs(args.dataSource.map(Seq(_)), args.arcadeSource, spatialDataReferences).map(_.head))
            (Json.toJson(newArgs), args.arcadeSource.isEmpty)
          case StepTypes.CreateVersion =>
            // CreateVersion args are read with an explicitly passed Reads rather than the implicit
            // one.
            val args = jsArgs.validate[CreateVersionArgs](CreateVersionArgs.readDecentralizedDiagramArgs).handleJsError
            (Json.toJson(args.withSelectedSources(convertSpatialDataSourceArgs(args.selectedSources, args.arcadeSource, spatialDataReferences))), args.arcadeSource.isEmpty)
          case StepTypes.ReconcileAndPost =>
            val args = jsArgs.validate[ReconcileAndPostArgs].handleJsError
            (Json.toJson(args.withSelectedSources(convertSpatialDataSourceArgs(args.selectedSources, args.arcadeSource, spatialDataReferences))), args.arcadeSource.isEmpty)
          case StepTypes.DataQualityRules =>
            // Data quality steps keep only validated references that support data quality.
            val args = jsArgs.validate[DataQualityRulesArgs].handleJsError
            (Json.toJson(args.withSelectedSources(convertSpatialDataSourceArgs(args.selectedSources, args.arcadeSource, spatialDataReferences,
              Seq(FeatureServiceDataReferenceCapabilities.SupportsDataQuality)))), args.arcadeSource.isEmpty)
          case StepTypes.CreateReplica =>
            // Replica creation keeps only validated references that support replica creation.
            val args = jsArgs.validate[CreateReplicaArgs].handleJsError
            (Json.toJson(args.withSelectedSources(convertSpatialDataSourceArgs(args.selectedSources, args.arcadeSource, spatialDataReferences,
              Seq(FeatureServiceDataReferenceCapabilities.SupportsCreateReplica)))), args.arcadeSource.isEmpty)
          case StepTypes.ClaimVersion =>
            val args = jsArgs.validate[ClaimVersionArgs].handleJsError
            (Json.toJson(args.withSelectedSources(convertSpatialDataSourceArgs(args.selectedSources, args.arcadeSource, spatialDataReferences))), args.arcadeSource.isEmpty)
          // An unsupported step type throws inside the Try rather than returning None.
          case _ => throw new WorkflowInternalException(s"Step type ${stepType} has not been implemented")
        }
        // isArcadeSourceEmpty is taken from the parsed args before conversion, not from the
        // rewritten JSON.
        val newStep = step.copyActionArgs(jsonArgs)
        // On this path success is always true, because every failure surfaces as an exception
        // instead.
        Future.successful(ConversionResult(success = true, newStep, isArcadeSourceEmpty))
      }.tryToFuture
    }
  }
}
