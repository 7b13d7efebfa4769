/*
 * Rewrites an Execute Pro GP step's decentralized args into the centralized args shape. A
 * non-blank toolbox whose type is not Other is turned into a system-toolbox data reference, shared
 * through the concurrent map under the lowercased toolbox name so that every step naming that
 * toolbox reuses one reference. The rewritten args carry that reference's id, while an Other
 * toolbox keeps its name in the args instead. A step without args yields None, so there is nothing
 * to convert.
 */
package esri.workflow.models.steps.converters

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

import esri.workflow.da.featureLayer._
import esri.workflow.models.LogWriter
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps._
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.WMXStringUtils
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class ExecuteProGPStepConverter @Inject()(protected val logWriter: LogWriter, stringUtils: WMXStringUtils)(implicit protected val ec: ExecutionContext) extends StepConverter {
  override protected val logger = Logger(this.getClass)

  override protected def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                                                   spatialDataReferences: Seq[FeatureServiceDataReference])
                                                                  (implicit ctx: RequestContext): Option[Future[ConversionResult]] = {
    step.action.args map {
      jsArgs: JsObject =>
        // The Try captures exceptions raised while validating the args; tryToFuture then returns
        // that outcome as a future.
        Try {
          val args = jsArgs.validate[ExecuteProGPArgsDecentralized].handleJsError

          // Only an Other toolbox keeps its name in the args; any other toolbox is represented by
          // a data reference instead.
          val otherToolBox = if (args.toolboxType == ProToolboxType.Other) Some(args.toolbox) else None

          val future: Future[Option[Either[String, AbstractCentralizedDataReference]]] =
            // For example, toolbox "Analysis" of a non-Other type gives the key "analysis"; a
            // blank toolbox or an Other toolbox gives None, so no reference id is set.
            if (!StringUtils.isBlank(args.toolbox) && otherToolBox.isEmpty) {
              val key = args.toolbox.toLowerCase
              // computeIfAbsent is atomic on ConcurrentHashMap, so "Analysis" and "analysis" from
              // concurrent conversions share the first stored future and its single unique id.
              dataReferenceFutures.computeIfAbsent(key, (key) => {
                Future.successful(Right(ProSystemToolboxItemDataReference(stringUtils.uniqueId, args.toolbox)))
              })
                .map(Some(_))
            } else {
              Future.successful(None)
            }

          future
            .map {
              conversionResult =>
                val maybeToolboxConversionResult = conversionResult.map(extractExpectedConversionResult(_))

                // useSavedToolbox is always false here, the otherToolbox flag follows whether a
                // name was kept, and the last argument is the shared reference's id when one
                // exists.
                val newArgs = ExecuteProGPArgs(
                  args.prompt,
                  args.toolboxType,
                  args.toolName,
                  args.visible,
                  args.parameters,
                  args.stepReturnValue,
                  args.isGPLogAttached,
                  args.gpLogAttachmentFolder,
                  useSavedToolbox = false,
                  otherToolbox = otherToolBox.isDefined,
                  otherToolBox,
                  None,
                  maybeToolboxConversionResult.map(_.id)
                )

                val newStep = step.copyActionArgs(Json.toJson(newArgs))

                // The step is reported as modified even when no reference was created, because its
                // args are always rewritten into the centralized shape.
                ConversionResult(success = true, newStep, stepModified = true)
            }
        }
          .tryToFuture
    }
  }
}
