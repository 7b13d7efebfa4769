/*
 * Models the shared data references that diagram steps look up by id. Each kind extends
 * AbstractCentralizedDataReference, so mixed kinds can be held together and keyed by id. The
 * portal-backed kinds carry the same itemId, portalType and portalUrl values that
 * PortalContentClient.getItem takes. ProItemType is serialized by name.
 */
package esri.workflow.models.rest.diagram

import esri.workflow.models.rest.PortalType.PortalType
import esri.workflow.utils.JsonHelpers
import play.api.libs.json.Format

/**
 * Data that the steps of a diagram share, referenced by id from the steps' args.
 */
abstract class AbstractCentralizedDataReference {
  /**
   * Each subclass supplies id as a constructor field.
   */
  def id: String
}

/**
 * As getItem arguments, portalUrl is only used when portalType is Other, and a None portalType
 * reads from the current portal.
 */
case class CentralizedDataReferencePortalItemInfo(itemId: String, portalType: Option[PortalType], portalUrl: Option[String])

/**
 * A feature service; success is false when its item or capabilities could not be read.
 */
case class FeatureServiceDataReference(id: String, alias: String, success: Boolean,
                                       capabilities: Option[Seq[FeatureServiceDataReferenceCapabilities]],
                                       portalItem: CentralizedDataReferencePortalItemInfo) extends AbstractCentralizedDataReference {
  /**
   * Returns success, so it always agrees with that field.
   */
  def isValidated: Boolean = success
}

sealed trait FeatureServiceDataReferenceCapabilities

object FeatureServiceDataReferenceCapabilities {
  case object SupportsDataQuality extends FeatureServiceDataReferenceCapabilities
  case object SupportsCreateReplica extends FeatureServiceDataReferenceCapabilities

  /**
   * Holds both capabilities. A new case object must be added here too, or code that walks values
   * will not see it.
   */
  val values: Seq[FeatureServiceDataReferenceCapabilities] = Seq(SupportsDataQuality, SupportsCreateReplica)
}

case class WebMapDataReference(id: String, alias: String, validated: Boolean, portalItem: CentralizedDataReferencePortalItemInfo)
  extends AbstractCentralizedDataReference

/**
 * Unlike the other portal-backed kinds, this one has an optional portalItem, and it can carry a
 * standalone server URL instead.
 */
case class GeoprocessingServiceDataReference(id: String, alias: String, isValidated: Boolean, standaloneGpServerUrl: Option[String],
                                             portalItem: Option[CentralizedDataReferencePortalItemInfo], isSecure: Option[Boolean])
  extends AbstractCentralizedDataReference

case class SurveyDataReference(id: String, alias: String, isValid: Boolean, portalItem: CentralizedDataReferencePortalItemInfo)
  extends AbstractCentralizedDataReference

case class ProProjectDataReference(id: String, alias: String, isValid: Boolean, portalItem: CentralizedDataReferencePortalItemInfo)
  extends AbstractCentralizedDataReference

/**
 * This kind and the ones after it name desktop project items by name, toolbox or command rather
 * than by portal item.
 */
case class ProMapItemDataReference(id: String, name: String) extends AbstractCentralizedDataReference

case class ProLayoutItemDataReference(id: String, name: String) extends AbstractCentralizedDataReference

case class ProSceneItemDataReference(id: String, name: String) extends AbstractCentralizedDataReference

case class ProTaskItemDataReference(id: String, name: String) extends AbstractCentralizedDataReference

case class ProSystemToolboxItemDataReference(id: String, toolbox: String) extends AbstractCentralizedDataReference

case class ProCommandDataReference(id: String, name: String, command: String) extends AbstractCentralizedDataReference

/**
 * The kinds of items a desktop project opens.
 */
sealed trait ProItemType

object ProItemType {
  case object Map extends ProItemType
  case object Layout extends ProItemType
  case object Scene extends ProItemType
  case object Task extends ProItemType
  case object SystemToolbox extends ProItemType

  /**
   * formatByName compares each value's toString, which for a case object is its name, so Map reads
   * from and writes as "Map". Any other string gives a JsError, and a case object left out of this
   * list cannot be read.
   */
  implicit val format: Format[ProItemType] = JsonHelpers.formatByName(Seq(Map, Layout, Scene, Task, SystemToolbox))
}
