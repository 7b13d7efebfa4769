package esri.workflow.da.featureLayer

import play.api.libs.json.{JsObject, Json, Writes}

/**
 * Turns a value into a data store record, `{"attributes": {...}}`.
 */
trait Indexable[T] {
  def json(x: T): JsObject
}

object Indexable {
  /** A value with a Writes is the record of what it writes. */
  implicit def fromWrites[T](implicit writes: Writes[T]): Indexable[T] = x => Json.obj("attributes" -> writes.writes(x))
}
