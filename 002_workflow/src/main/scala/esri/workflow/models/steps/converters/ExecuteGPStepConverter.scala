/*
 * Rewrites execute-GP steps so their arguments point at a shared geoprocessing service data
 * reference instead of a raw tool URL. convertToCentralizedDataReferenceInternal parses the
 * arguments and keys a shared ConcurrentHashMap by the lowercased service URL, so every step on
 * one service awaits the same reference future. buildGeoprocessingServiceDataReference builds that
 * future from the admin endpoint's portal item or, failing that, the standalone URL. Each
 * converted step then gets the reference id plus its decoded tool name.
 */
package esri.workflow.models.steps.converters

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.{InvalidArgumentException, InvalidPortalItemDetailsInternalException, WorkflowJsonException}
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.{PortalContentClient, PortalUrlProvider}
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps.executeGP.{ExecuteGPStep, GPServiceClient}
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.{FutureHelpers, WMXStringUtils, WorkflowBuildInfo}
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json.{JsArray, JsObject, Json}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class ExecuteGPStepConverter @Inject()(protected val stringUtils: WMXStringUtils, 
                                       protected val contentClient: PortalContentClient, 
                                       protected val client: FeatureLayerFactory,                                                                    
                                       protected val logWriter: LogWriter,
                                       protected val buildInfo: WorkflowBuildInfo,
                                       val gpServiceClient: GPServiceClient,
                                       val portalUrlProvider: PortalUrlProvider)
                                      (protected implicit val ec: ExecutionContext) extends StepWithFeatureServiceConverter {
  protected val logger: Logger = Logger(this.getClass)
  import FutureHelpers.FutureHelpersImplicits

  /**
   * A missing argument set or any JSON validation error surfaces as InvalidArgumentException, so
   * callers see one failure type.
   */
  private def parseArgs(jsonArgs: JsObject): ExecuteGPStep.ExecuteGPArgsDecentralized = {
    val transformedJsonArgs = ExecuteGPStep.Utils.parseDecentralizedExecuteGPArgs(Some(jsonArgs))
    transformedJsonArgs.map { args =>
      try {
        args.validate[ExecuteGPStep.ExecuteGPArgsDecentralized].handleJsError
      } catch {
        case ex: WorkflowJsonException => throw new InvalidArgumentException(ex.getMessage, ex);
      }
    }.getOrElse(throw new InvalidArgumentException("Missing required step arguments"))
  }

  private def buildGeoprocessingServiceDataReference(toolUrl: String, isSecure: Boolean, step: Step)
                                                    (implicit ctx: RequestContext): Future[Either[String, AbstractCentralizedDataReference]] = {
    // Admin lookup failures are logged and turned into None, which leads to the standalone URL
    // query rather than failing the conversion.
    gpServiceClient.getAdminServiceInfo(toolUrl, ctx.token)
      .map(Some(_))
      .recover {
        case ex: Throwable =>
          val msg = s"Unable to access the admin GP service endpoint for $toolUrl defined in step ${step.id}"
          logger.warn(msg, ex)
          logWriter.logWarn(msg)
          None
      } map { maybeInfo =>
        val maybePortalItemInfo = maybeInfo.flatMap { info =>
          val maybePortalItems = (info \ "portalProperties" \ "portalItems").asOpt[JsArray]
          maybePortalItems.flatMap { portalItems =>
            // Only the first portal item is used. An empty array yields no item info, while an
            // item without itemID throws and fails the returned future.
            portalItems.head.toOption.flatMap { value =>
              val itemId = (value \ "itemID").asOpt[String].getOrElse(throw new InvalidPortalItemDetailsInternalException("The gp service item ID is null"))
              Some(CentralizedDataReferencePortalItemInfo(itemId, Some(PortalType.Current), None))
            }
          }
        }
  
        (maybeInfo, maybePortalItemInfo)      
      } flatMap { case (maybeInfo, maybePortalItemInfo) =>
        // With a portal item, the service counts as validated without a second request, and the
        // alias prefers the admin serviceName over the step name.
        val future = if (maybePortalItemInfo.isDefined) {
          val alias = maybeInfo.flatMap(info => (info \ "serviceName").asOpt[String]).getOrElse(step.name)
          Future.successful(alias, true)
        }
        else {
          // The token goes to the standalone endpoint only for secure services. A name in the
          // response sets the alias and marks the reference validated. Any failure falls back to
          // the step name, unvalidated.
          val maybeToken = if (isSecure) Some(ctx.token) else None
          gpServiceClient.queryServiceUrl(toolUrl, maybeToken).map { result =>
            val maybeAlias = (result \ "name").asOpt[String]
            (maybeAlias.getOrElse(step.name), maybeAlias.isDefined)  
          } recover {
            case ex: Throwable =>
              val msg = s"Unable to access the standalone GP url $toolUrl defined in step ${step.id}"
              logger.warn(msg, ex)
              logWriter.logWarn(msg)
              (step.name, false)
          }          
        }
        for ((alias, isValidated) <- future) yield {
          // The standalone URL drops the tool segment, so .../GPServer/Buffer becomes
          // .../GPServer. It is kept only when no portal item was found.
          val maybeStandaloneGPUrl = maybePortalItemInfo match {
            case Some(_) => None
            case None => Some(toolUrl.split("/").dropRight(1).mkString("/"))
          }
          Right(GeoprocessingServiceDataReference(stringUtils.uniqueId, alias, isValidated, maybeStandaloneGPUrl, maybePortalItemInfo, Some(isSecure)))  
        }
      }
  }
  
  override def convertToCentralizedDataReferenceInternal(step: Step, 
                                                         dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                                         spatialDataReferences: Seq[FeatureServiceDataReference])
                                                        (implicit ctx: RequestContext): Option[Future[ConversionResult]] = {
    // Steps without arguments yield None. Parse errors inside Try become a failed future through
    // tryToFuture.
    step.action.args.map { jsArgs =>
      Try {
        val args = parseArgs(jsArgs)
  
        // Only one trailing slash is stripped, so the last segment stays the tool name.
        val toolUrl = if (args.geoprocessingServiceUrl.nonEmpty && args.geoprocessingServiceUrl.endsWith("/"))
          args.geoprocessingServiceUrl.dropRight(1) else args.geoprocessingServiceUrl
        // Two tools on the same service, in any letter case, share this key. computeIfAbsent
        // starts the lookup once, so later steps reuse the first step's reference and its isSecure
        // value.
        val key = toolUrl.toLowerCase.split("/").dropRight(1).mkString("/")
  
        dataReferenceFutures.computeIfAbsent(key, _ => buildGeoprocessingServiceDataReference(toolUrl, args.isSecure, step)).map { conversionResult =>
          val urlPieces = toolUrl.split("/")
          // A URL without a slash splits into one piece and gets no tool name. Otherwise My%20Tool
          // decodes to My Tool.
          val toolName = if (urlPieces.length > 1) Some(URLDecoder.decode(urlPieces.last, StandardCharsets.UTF_8.name)) else None
          val dataReference = extractExpectedConversionResult(conversionResult)
          // The URL is replaced by the reference id, while the return value, execution type and
          // parameters carry over unchanged.
          val newStepArgs = Json.toJson(ExecuteGPStep.ExecuteGPArgs(dataReference.id, toolName, args.stepReturnValue, args.executionType, args.geoprocessingServiceParameters))
          ConversionResult(success = true, step.copyActionArgs(newStepArgs), stepModified = true)
        }
      }.tryToFuture
    }
  }
}
