/*
 * Rewrites a Pro mapping step's JSON args so that the project, open items and commands become ids
 * of shared centralized data references. The entry method parses the args and converts the project
 * info, then the open items, then the commands. Each of these looks up or adds a future in the
 * caller's shared map with computeIfAbsent, so equal keys reuse one future and one reference id.
 * It then rebuilds the args around those ids and copies them into the step, while a parse error or
 * a thrown exception inside the Try is turned into the returned future by tryToFuture.
 */
package esri.workflow.models.steps.converters

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.InvalidPortalItemDetailsInternalException
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest._
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps._
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.WMXStringUtils

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class ProMappingStepConverter @Inject()(protected val logWriter: LogWriter,
                                        contentClient: PortalContentClient,
                                        stringUtils: WMXStringUtils
                                       )(implicit val ec: ExecutionContext) extends StepConverter {

  override val logger = play.api.Logger(this.getClass())

  /**
   * Always yields Right; only validity varies. A project counts as valid when its itemId is
   * present and non-blank and the portal lookup succeeds. A failed lookup is logged as a warning
   * and gives isValid = false instead of a failed future.
   */
  private def convertProProjectPortal(projectInfo: ProjectInfoDecentralized)
                                     (implicit ctx: RequestContext): Future[Either[String, AbstractCentralizedDataReference]] = {
    val portalItem = new CentralizedDataReferencePortalItemInfo(itemId = projectInfo.itemId.getOrElse(""), portalType = projectInfo.portalType, portalUrl = projectInfo.portalUrl)
    val alias = projectInfo.itemAlias.getOrElse("")
    val itemValid =
      if (projectInfo.itemId.exists(!_.isBlank))
        // The request token is sent only for the Current portal type; other portals are queried
        // with no token.
        contentClient.getItem(portalItem.itemId, portalItem.portalType, portalItem.portalUrl, if (portalItem.portalType.exists(_ == PortalType.Current)) Some(ctx.token) else None)
          .map(item => true)
          .recover {
            case e =>
              val msg = s"Unable to get portal item ${portalItem}"
              logger.warn(msg)
              logWriter.logWarn(msg)
              false
          }
      else
        Future.successful(false)
    itemValid.map { isValid =>
      Right(ProProjectDataReference(id = stringUtils.uniqueId, alias, isValid = isValid, portalItem = portalItem))
    }
  }

  /**
   * Only Portal projects get a cdrId; every other project type keeps its path and download
   * filename with cdrId None. A missing itemId or portalType throws here, outside any future, so
   * the caller's Try catches it.
   */
  private def convertProProjectInfo(projectInfo: ProjectInfoDecentralized,
                                    dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]])
                                   (implicit ctx: RequestContext) = {
    val maybeCdrIdFuture = projectInfo.`type` match {
      case ProjectType.Portal => {
        val isInvalid = projectInfo.itemId.isEmpty || projectInfo.portalType.isEmpty
        if (isInvalid)
          throw new InvalidPortalItemDetailsInternalException("Project is of type Portal and the project info is invalid")

        val itemId = projectInfo.itemId.get
        val alias = projectInfo.itemAlias.getOrElse("").toLowerCase
        // The alias is lowercased, so itemId "abc" with alias "Main" or "MAIN" both give the key
        // "ProProjectInfo_abcmain" and share one reference.
        val proProjectKey = s"ProProjectInfo_${itemId}${alias}" // group together same combinations of portal item + alias
        // The map holds the future itself, so any later step with the same key waits on the same
        // portal lookup rather than starting another.
        dataReferenceFutures.computeIfAbsent(proProjectKey, (_) => convertProProjectPortal(projectInfo))
          .map { conversionResult => Some(extractExpectedConversionResult(conversionResult).id) }
      }
      case _ => Future.successful(None)
    }
    maybeCdrIdFuture.map { maybeCdrId =>
      ProjectInfo(`type` = projectInfo.`type`, path = projectInfo.path, cdrId = maybeCdrId, itemDownloadFilename = projectInfo.itemDownloadFilename)
    }
  }

  /**
   * Arcade-named items get no data reference, only arcadeName with their name and type. Other
   * items share one reference per name and item type key, created at once as an already-completed
   * future.
   */
  private def convertOpenProItem(openProItem: OpenProItemDecentralized, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]]) = {
    val openProItemKey = StepConverter.buildProItemKey(openProItem.name, openProItem.itemType)
    val isArcade = openProItem.isNameArcade.getOrElse(false)
    val maybeOpenProItemConversionResult = if (!isArcade) {
      dataReferenceFutures.computeIfAbsent(openProItemKey,
        (_) => Future.successful(Right({
          openProItem.itemType match {
            case ProItemType.Map => ProMapItemDataReference(id = stringUtils.uniqueId(), name = openProItem.name)
            case ProItemType.Layout => ProLayoutItemDataReference(id = stringUtils.uniqueId(), name = openProItem.name)
            case ProItemType.Scene => ProSceneItemDataReference(id = stringUtils.uniqueId(), name = openProItem.name)
            case ProItemType.Task => ProTaskItemDataReference(id = stringUtils.uniqueId(), name = openProItem.name)
            case ProItemType.SystemToolbox => ??? //TODO: handle SystemToolbox
          }
        })))
        .map(conversionResult => Some(conversionResult))
    } else {
      Future.successful(None)
    }
    // When the item is Arcade, maybe is None, so cdrId stays None.
    for {
      maybe <- maybeOpenProItemConversionResult
    } yield {
      val maybeArcadeItemInfo = if (isArcade) Some(ArcadeProItemInfo(openProItem.name, openProItem.itemType)) else None
      OpenProItem(isArcade = isArcade,
        arcadeName = maybeArcadeItemInfo,
        cdrId = maybe.map(extractExpectedConversionResult(_).id),
        repointVersion = openProItem.repointVersion,
        resetVersion = openProItem.resetVersion,
        exportToPortal = openProItem.exportToPortal,
        closeItem = openProItem.closeItem
      )
    }
  }

  /**
   * Each distinct command string is its own map key, so a command repeated across steps resolves
   * to one reference and one id.
   */
  private def convertProCommand(proCommand: String, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]]) = {
    dataReferenceFutures.computeIfAbsent(proCommand, (_) => Future.successful(Right({
      ProCommandDataReference(id = stringUtils.uniqueId(), proCommand, proCommand)
    })))
  }

  /**
   * Returns None when the step action has no args, so the step is left without a conversion
   * result.
   */
  override protected def convertToCentralizedDataReferenceInternal(step: diagram.Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Option[Future[ConversionResult]] = {
    step.action.args.map { jsArgs =>
      Try {
        // A JSON validation error is raised here and is turned into the failed future by the
        // surrounding Try.
        val args = jsArgs.validate[ProMappingStepArgsDecentralized].handleJsError
        val projectInfoFuture = {
          args.projectInfo.map(projectInfo => convertProProjectInfo(projectInfo, dataReferenceFutures)
            .map(projectInfoCentralized => Some(projectInfoCentralized)))
            .getOrElse(Future.successful(None))
        }
        // Each later generator runs inside the previous one's flatMap, so open-item and command
        // conversion start only after the project info future completes. A failure in any stage
        // fails the whole result.
        for {
          maybeProjectInfoCentralized <- projectInfoFuture
          // Future.sequence keeps the input order, so the converted items line up with the
          // original openProItems list.
          maybeOpenProItemCDRs <- args.openProItems.map { items =>
            val newItems = items.map(item => convertOpenProItem(item, dataReferenceFutures))
            Future.sequence(newItems).map(sequence => Some(sequence))
          }.getOrElse(Future.successful(None))
          maybeProCommandCDRConversionResults <- args.proCommands.map { proCommands =>
            val commands = proCommands.map(command => convertProCommand(command, dataReferenceFutures))
            Future.sequence(commands).map(sequence => Some(sequence))
          }.getOrElse(Future.successful(None))
        } yield {
          // Command ids keep the order of args.proCommands, and duplicates in the list produce the
          // same id twice.
          val maybeProCommandCDRIds = maybeProCommandCDRConversionResults.map(v => v.map(r => extractExpectedConversionResult(r).id))
          val newStep = ProMappingStepArgs(projectInfo = maybeProjectInfoCentralized, openProItems = maybeOpenProItemCDRs,
            activeVersions = args.activeVersions, zoomToLocation = args.zoomToLocation, proCommands = maybeProCommandCDRIds,
            restrictEdits = args.restrictEdits, errorInspector = args.errorInspector, userPrompt = args.userPrompt,
            closeProProject = args.closeProProject, synchronizeReplica = args.synchronizeReplica,
            canComment = args.canComment, commentRequired = args.commentRequired)
          // Every successful conversion marks the step as modified, even when it had no project,
          // items or commands to convert.
          ConversionResult(success = true, step.copyActionArgs(jsArgs = play.api.libs.json.Json.toJson(newStep)), stepModified = true)
        }
      }.tryToFuture
    }
  }
}
