/*
 * Converts workflow diagram steps into centralized data references. StepConverterFactory picks a
 * converter for a step type string through the Play injector. Each converter's internal method
 * returns an optional future result, which convertToCentralizedDataReference turns into a
 * ConversionResult. Feature-service converters share a ConcurrentHashMap of futures keyed by
 * portal item and alias. As a result, a reference is built once per map and reused by every step
 * that names it.
 */
package esri.workflow.models.steps.converters

import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.{InvalidArgumentException, InvalidPortalItemDetailsInternalException, WorkflowInternalException}
import esri.workflow.models.portal.{PortalContentClient, PortalItem}
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram._
import esri.workflow.models.LogWriter
import esri.workflow.utils.{WMXStringUtils, WorkflowBuildInfo}
import play.api.Logger
import play.api.inject.Injector

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import scala.concurrent.{ExecutionContext, Future}

case class ConversionResult(success: Boolean, convertedStep: Step, stepModified: Boolean)

object StepConverter {
  /**
   * Lowercasing the alias makes matching case-insensitive, so item "abc" with alias "Parcels" or
   * "PARCELS" both give the key "abc_parcels".
   */
  def buildPortalItemKey(itemId: String, alias: String): String = s"${itemId}_${alias.toLowerCase}"

  /**
   * The key is the ProItemType's string form followed directly by the lowercased alias, with no
   * separator.
   */
  def buildProItemKey(alias: String, proItemType: ProItemType): String = s"${proItemType}${alias.toLowerCase}"
}

trait StepConverter {
  protected val logger: Logger
  protected val logWriter: LogWriter
  implicit protected val ec: ExecutionContext

  /**
   * When the internal method returns Some, any failure of that future is logged to both the logger
   * and logWriter and becomes success=false with the original step. When it returns None, the step
   * comes back unchanged with success=true. Exceptions thrown synchronously by the internal method
   * are not caught here.
   */
  def convertToCentralizedDataReference(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Future[ConversionResult] = {
    convertToCentralizedDataReferenceInternal(step, dataReferenceFutures, spatialDataReferences)
      .map(conversionResultFuture => conversionResultFuture.recover {
        case ex: Throwable =>
          val errorBuildingDataReferenceMsg = s"Encountered error while converting step ID ${step.id}"
          logger.warn(errorBuildingDataReferenceMsg, ex)
          logWriter.logWarn(errorBuildingDataReferenceMsg, ex)
          ConversionResult(success = false, convertedStep = step, stepModified = false)
      }).getOrElse(Future.successful(ConversionResult(success = true, convertedStep = step, stepModified = false)))
  }

  /**
   * None signals that the step has nothing to convert.
   */
  protected def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Option[Future[ConversionResult]]

  /**
   * The Left message is dropped and a WorkflowInternalException is thrown instead, so callers see
   * only the Right value or an exception.
   */
  def extractExpectedConversionResult(conversionResult: Either[String, AbstractCentralizedDataReference]): AbstractCentralizedDataReference = conversionResult match {
    case Left(_) => throw new WorkflowInternalException("Unable to build data reference")
    case Right(value) => value
  }
}

trait StepWithFeatureServiceConverter extends StepConverter {
  protected val stringUtils: WMXStringUtils
  protected val contentClient: PortalContentClient
  protected val client: FeatureLayerFactory
  protected val buildInfo: WorkflowBuildInfo
  implicit protected val ec: ExecutionContext

  private def getItemCapabilities(item: PortalItem)(implicit ctx: RequestContext): Future[Seq[FeatureServiceDataReferenceCapabilities]] = {
    item.url match {
      case Some(url) =>
        client.getFeatureServiceCapabilities(url)(ctx)
      case _ =>
        throw new InvalidPortalItemDetailsInternalException(s"Unable to determine feature service URL for portal item ${item.id}")
    }
  }

  def convertFeatureService(alias: String, portalItem: CentralizedDataReferencePortalItemInfo, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]])(implicit ctx: RequestContext): Future[Option[Either[String, AbstractCentralizedDataReference]]] = {
    val key = StepConverter.buildPortalItemKey(portalItem.itemId, alias)
    // computeIfAbsent lets only the first caller for a key create the future; later and concurrent
    // callers get the same future, so getItem runs once per key. The lambda only assembles the
    // future and does not wait on it.
    val result = dataReferenceFutures.computeIfAbsent(key, _ => {
      val id = stringUtils.uniqueId()
      // The request token is sent only for items on the current portal; other portals are queried
      // without it.
      val maybeToken = if (portalItem.portalType.contains(PortalType.Current)) Some(ctx.token) else None
      contentClient.getItem(portalItem.itemId, portalItem.portalType, portalItem.portalUrl, maybeToken).flatMap(item => {
        // Capabilities are only looked up for items on the current portal when not running online
        val capabilities = if (buildInfo.isOnline || !portalItem.portalType.contains(PortalType.Current)) Future.successful((true, Seq.empty[FeatureServiceDataReferenceCapabilities]))
        else getItemCapabilities(item).map(caps => (true, caps)).recover {
          // A capabilities failure still yields a reference, marked success=false with empty
          // capabilities.
          case ex: Throwable =>
            val errorBuildingDataReferenceMsg = s"Received error while getting item ID ${item.id} capabilities"
            logger.warn(errorBuildingDataReferenceMsg, ex)
            logWriter.logWarn(errorBuildingDataReferenceMsg, ex)
            (false, Seq.empty[FeatureServiceDataReferenceCapabilities])
        }
        capabilities.map(maybeCaps => {
          Right(FeatureServiceDataReference(id, alias, maybeCaps._1, Some(maybeCaps._2), portalItem))
        })
      }).recover {
        // Any failure of getItem, including the missing-URL case, becomes Right with
        // success=false. A Left is never produced here, so futures stored by this method complete
        // with a Right.
        case ex: Throwable =>
          val errorBuildingDataReferenceMsg = "Encountered error while converting data reference"
          logger.warn(errorBuildingDataReferenceMsg, ex)
          logWriter.logWarn(errorBuildingDataReferenceMsg, ex)
          Right(FeatureServiceDataReference(id, alias, success = false, None, portalItem))
      }
    })
    // The result is always wrapped in Some; this method never yields None.
    result.map(Some(_))
  }
}

@javax.inject.Singleton
class StepConverterFactory @Inject()(injector: Injector) {
  /**
   * The match is on exact step type strings, and any type not listed throws
   * InvalidArgumentException.
   */
  def buildConverter(stepType: String): StepConverter = {
    stepType match {
      case WorkflowConstants.StepTypes.AdvancedAssignment => injector.instanceOf[AdvancedAssignmentStepConverter]
      case WorkflowConstants.StepTypes.Survey => injector.instanceOf[Survey123StepConverter]
      case WorkflowConstants.StepTypes.DefineLocation => injector.instanceOf[DefineLocationStepConverter]
      // These step types map to NoOpStepConverter.
      case WorkflowConstants.StepTypes.Question | WorkflowConstants.StepTypes.Manual | WorkflowConstants.StepTypes.Attachment |
           WorkflowConstants.StepTypes.JobProperties | WorkflowConstants.StepTypes.JobProperties1M | WorkflowConstants.StepTypes.CreateJob |
           WorkflowConstants.StepTypes.Email | WorkflowConstants.StepTypes.OpenApp | WorkflowConstants.StepTypes.WebRequest | WorkflowConstants.StepTypes.Cleanup => injector.instanceOf[NoOpStepConverter]
      case WorkflowConstants.StepTypes.ProMappingAndTask => injector.instanceOf[ProMappingStepConverter]
      case WorkflowConstants.StepTypes.ProGPTool => injector.instanceOf[ExecuteProGPStepConverter]
      case WorkflowConstants.StepTypes.GPService => injector.instanceOf[ExecuteGPStepConverter]
      // These version and data-source step types map to DataSourceArgsStepConverter.
      case WorkflowConstants.StepTypes.ClaimVersion | WorkflowConstants.StepTypes.CreateVersion | WorkflowConstants.StepTypes.DataQualityRules |
           WorkflowConstants.StepTypes.ReconcileAndPost | WorkflowConstants.StepTypes.SetVersion | WorkflowConstants.StepTypes.CreateReplica => injector.instanceOf[DataSourceArgsStepConverter]
      case _ => throw InvalidArgumentException()
    }
  }
}
