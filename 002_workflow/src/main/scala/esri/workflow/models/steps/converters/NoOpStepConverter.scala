package esri.workflow.models.steps.converters

import java.util.concurrent.ConcurrentHashMap
import javax.inject.{Inject, Singleton}

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.models.rest.diagram._
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

/**
  * A converter that simply keeps the step unchanged and reports the conversion as successful.
  */
@Singleton
class NoOpStepConverter @Inject()(protected val logWriter: LogWriter)
                                 (implicit protected val ec: ExecutionContext) extends StepConverter
{
  protected val logger: Logger = Logger(this.getClass)

  /**
   * Always Some with an already completed future, so the step counts as converted (first flag
   * true) though unchanged (last flag false); the reference map and the feature service references
   * are never read or written.
   */
  override def convertToCentralizedDataReferenceInternal(step: Step, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]], spatialDataReferences: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Option[Future[ConversionResult]] =
  {
    // We always succeed with this converter. We don't actually change the step. We just return with stepModified = false.
    Some( Future.successful(ConversionResult(true, step, false)) )
  }
}
