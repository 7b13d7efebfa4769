/*
 * Converts a define-location workflow step from its decentralized arguments into centralized ones
 * that refer to shared data references by id. The step's URL is resolved into portal item info, or
 * taken directly from existingData, then checked against the portal through the content client and
 * wrapped in a web map reference. A non-blank name becomes a Pro map reference. Both lookups go
 * through the shared dataReferenceFutures map with computeIfAbsent, so steps naming the same item
 * or map reuse one future and one reference id.
 */
package esri.workflow.models.steps.converters

import java.util.concurrent.ConcurrentHashMap

import esri.workflow.da.featureLayer.RequestContext.ctxToCtxUnknownSchema
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.InvalidPortalItemDetailsInternalException
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.{PortalContentClient, PortalUrlProvider}
import esri.workflow.models.rest.PortalType.{ArcGISOnline, Current, Other}
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps.converters.StepConverter.{buildPortalItemKey, buildProItemKey}
import esri.workflow.models.steps.{DefineLocationStepArgs, DefineLocationStepArgsDecentralized}
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.{WMXStringUtils, WorkflowBuildInfo}
import javax.inject.{Inject, Singleton}
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json.Json

import scala.collection.immutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class DefineLocationStepConverter @Inject()(protected val stringUtils: WMXStringUtils,
                                            protected val contentClient: PortalContentClient,
                                            protected val client: FeatureLayerFactory,
                                            protected val logWriter: LogWriter,
                                            protected val buildInfo: WorkflowBuildInfo,
                                            val portalUrlProvider: PortalUrlProvider)
                                           (implicit protected val ec: ExecutionContext) extends StepWithFeatureServiceConverter {
	
	protected val logger: Logger = Logger(this.getClass)
	
	private val agolUrl = "https://www.arcgis.com"
	
	private def extractPortalItemFromItemUrl(url: String): Future[CentralizedDataReferencePortalItemInfo] = {
		portalUrlProvider.getPublicPortalUrl.map { currentPortalUrl =>
			val isAGOL = url.startsWith(agolUrl)
			val isCurrent = url.startsWith(currentPortalUrl)
			
			val portalType =
				if (isAGOL) {
					if (buildInfo.isOnline) Current else ArcGISOnline
				} else if (isCurrent) {
					Current
				} else {
					Other
				}
			
			val maybePortalUrl =
				if (portalType == Other) {
					val idx = url.indexOf("home/item.html")
					val portalUrl = if (idx != -1) {
						url.slice(0, idx)
					} else {
						url
					}
					Some(portalUrl)
				} else {
					None
				}
			
			// Throwing inside map fails the returned future, and the caller's recover turns that
			// into None.
			val itemId = stringUtils.getItemId(url).getOrElse {
				throw new InvalidPortalItemDetailsInternalException("Could not get item ID")
			}
			CentralizedDataReferencePortalItemInfo(itemId, Some(portalType), maybePortalUrl)
		}
	}
	
	override def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: immutable.Seq[FeatureServiceDataReference])
	                                                      (implicit ctx: RequestContext): Option[Future[ConversionResult]] = {
		// Steps without args produce None, meaning there is nothing to convert.
		step.action.args.map { jsArgs =>
			
			// Synchronous failures, such as args that fail JSON validation, become a failed future
			// through tryToFuture.
			Try {
				val args = jsArgs.validate[DefineLocationStepArgsDecentralized].handleJsError
				
				//try to obtain the portal URL and portal type, if they exist
				val maybePortalItemFuture = args.url.map { urlString =>
					// With existingData, the key is built from its item id and table alias.
					// Otherwise the raw URL is the key, so steps with identical URLs share one
					// reference.
					val key = args.existingData.map(existingData => buildPortalItemKey(existingData.itemId, existingData.tableAlias)).getOrElse(urlString)
					
					// Only the first step with a given key runs this computation. Later steps
					// receive the same stored future, including its uniqueId and any Left outcome.
					val maybeDataReference = dataReferenceFutures.computeIfAbsent(key, _ => {
						args.existingData.map { existingData =>
							val portalInfo = CentralizedDataReferencePortalItemInfo(existingData.itemId, Some(existingData.portalType), existingData.portalUrl)
							Future.successful(Some(portalInfo))
						}.getOrElse {
							extractPortalItemFromItemUrl(urlString).map { portalItemInfo =>
								Some(portalItemInfo)
							}.recover {
								//a failure here is not a halting issue, a portal item is not required
								case e =>
									val msg = s"Could not extract portal item details in step ID ${step.id} from URL $urlString"
									logger.error(msg)
									logWriter.logError(msg, e)
									None
							}
						}.flatMap { maybePortalItemInfo =>
							//if we were able to extract a portal item info, then the title must also be extracted
							//otherwise, the title will be extracted from workflow
							maybePortalItemInfo.map { portalItemInfo =>
								// The request token is sent only to the current portal.
								val maybeToken = if (portalItemInfo.portalType.contains(Current)) Some(ctx.token) else None
								contentClient.getItem(portalItemInfo.itemId, portalItemInfo.portalType, portalItemInfo.portalUrl, maybeToken).map(Some(_)).recover {
									case e =>
										val msg = s"Received error while validating portal item info $portalItemInfo"
										logger.warn(msg, e)
										logWriter.logWarn(msg, e)
										None
								}
							}.getOrElse {
								Future.successful(None)
							}.map { maybeItemInfo =>
								// The alias comes from the existingData table alias first, then
								// from the fetched item title, and finally from the step name.
								val alias = args.existingData.map(_.tableAlias).getOrElse(maybeItemInfo.map(_.title).getOrElse(step.name))
								(maybeItemInfo, alias)
							}.map { case (maybeItemInfo, alias) =>
								// When no portal info could be extracted, Left(alias) is stored.
								// Every step sharing this key then fails at the Left check further
								// down.
								maybePortalItemInfo match {
									// The boolean records whether getItem succeeded, so an item
									// that could not be validated still yields a reference,
									// flagged false.
									case Some(value) => Right(WebMapDataReference(stringUtils.uniqueId, alias, maybeItemInfo.isDefined, value))
									case None => Left(alias)
								}
							}
						}
					})
					maybeDataReference.map(Some(_))
				}.getOrElse {
					Future.successful(None)
				}
				
				//check for the pro map, identified by its name
				val maybeProItemFuture: Future[Option[Either[String, AbstractCentralizedDataReference]]] = if (!StringUtils.isBlank(args.name)) {
					val proMapName = args.name
					val key = buildProItemKey(proMapName, ProItemType.Map)
					val result = dataReferenceFutures.computeIfAbsent(key, _ => {
						Future.successful(Right(ProMapItemDataReference(stringUtils.uniqueId, proMapName)))
					})
					result.map(Some(_))
				} else {
					Future.successful(None)
				}
				
				// Both futures are already running before the for-comprehension starts, so it only
				// combines their results.
				for {
					portalItemConversionResult <- maybePortalItemFuture
					maybePortalItem = portalItemConversionResult.map {
						case Left(_) => throw new InvalidPortalItemDetailsInternalException("Could not extract details from define location URL")
						case Right(value) => value
					}
					proItemConversionResult <- maybeProItemFuture
					maybeProItem = proItemConversionResult.map(extractExpectedConversionResult)
				} yield {
					val newStepArgs = DefineLocationStepArgs(
						maybeProItem.map(_.id),
						maybePortalItem.map(_.id),
						args.geometryType, args.userPrompt, args.methodType, args.isArcade,
						args.arcadeInput, args.zoomToSearchText
					)
					
					// The step counts as modified when either a Pro map id or a portal item id was
					// attached.
					ConversionResult(
						success = true,
						convertedStep = step.copyActionArgs(Json.toJson(newStepArgs)),
						stepModified = maybeProItem.isDefined || maybePortalItem.isDefined
					)
				}
			}.tryToFuture
		}
	}
}
