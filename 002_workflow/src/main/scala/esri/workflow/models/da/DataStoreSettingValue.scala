package esri.workflow.models.da

import esri.workflow.da.featureLayer.Indexable
import play.api.libs.json.{Format, Json}

/**
 * A setting of the item; an encrypted value is encrypted with the server's key.
 */
case class DataStoreSettingValue(propName: String, value: Option[String], encrypted: Boolean = false)

object DataStoreSettingValue {
  implicit val format: Format[DataStoreSettingValue] = Json.using[Json.WithDefaultValues].format

  val DataStoreSettingValueIndexable: Indexable[DataStoreSettingValue] = Indexable.fromWrites
}
