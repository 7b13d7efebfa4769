/*
 * Holds a template as its whole JSON object, which it reads and writes back unchanged.
 */
package esri.workflow.models.da.templates

import esri.workflow.models.da.AttributesRecord
import play.api.libs.json.{Format, JsObject}

case class DataStoreTemplate(attributes: JsObject) extends AttributesRecord

object DataStoreTemplate {
  implicit val format: Format[DataStoreTemplate] = AttributesRecord.format(DataStoreTemplate(_))
}
