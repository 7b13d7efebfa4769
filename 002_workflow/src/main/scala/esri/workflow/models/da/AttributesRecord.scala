/*
 * Records that keep a whole JSON object as their only content. AttributesRecord.format builds a
 * Format that reads any JSON object and wraps it with the given constructor, and writes the record
 * back as that same object, so a read followed by a write gives back the object it read. Each
 * companion exposes one such implicit format.
 */
package esri.workflow.models.da

import play.api.libs.json._

/**
 * A record kept whole, as the export gives its attributes.
 */
trait AttributesRecord {
  def attributes: JsObject
}

object AttributesRecord {
  /**
   * Reads.of[JsObject] gives a JsError for arrays, strings and null, so fromAttributes only ever
   * gets objects. No field is checked: {} reads as a record with empty attributes, and {"a":1}
   * reads and writes back as {"a":1}.
   */
  def format[T <: AttributesRecord](fromAttributes: JsObject => T): Format[T] =
    Format(Reads.of[JsObject].map(fromAttributes), Writes[T](_.attributes))
}

case class DataStoreLookup(attributes: JsObject) extends AttributesRecord

object DataStoreLookup {
  /**
   * The format is implicit, so Json.toJson and validate find it for this type and for sequences of
   * it.
   */
  implicit val format: Format[DataStoreLookup] = AttributesRecord.format(DataStoreLookup(_))
}

case class DataStoreSavedSearch(attributes: JsObject) extends AttributesRecord

object DataStoreSavedSearch {
  implicit val format: Format[DataStoreSavedSearch] = AttributesRecord.format(DataStoreSavedSearch(_))
}

case class DataStoreShareRelationship(attributes: JsObject) extends AttributesRecord

object DataStoreShareRelationship {
  implicit val format: Format[DataStoreShareRelationship] = AttributesRecord.format(DataStoreShareRelationship(_))
}

case class JobTemplatesToExtPropsXref(attributes: JsObject) extends AttributesRecord

object JobTemplatesToExtPropsXref {
  implicit val format: Format[JobTemplatesToExtPropsXref] = AttributesRecord.format(JobTemplatesToExtPropsXref(_))
}

case class DataStoreJobTemplate(attributes: JsObject) extends AttributesRecord

object DataStoreJobTemplate {
  implicit val format: Format[DataStoreJobTemplate] = AttributesRecord.format(DataStoreJobTemplate(_))

  /** Job templates are imported as exported; an element that is not an object does not transform. */
  val transformer: Reads[JsObject] = Reads.of[JsObject]
}
