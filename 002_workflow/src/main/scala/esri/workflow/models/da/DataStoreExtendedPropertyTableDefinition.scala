package esri.workflow.models.da

import play.api.libs.json.{Format, Json, OWrites}

/**
 * A table of extended job properties. An export keeps the properties in their own entry, so exportFormat writes
 * a table without them.
 */
case class DataStoreExtendedPropertyTableDefinition(tableId: String, tableName: String,
                                                    properties: Seq[DataStoreExtendedPropertyDefinition] = Nil)

object DataStoreExtendedPropertyTableDefinition {
  implicit val format: Format[DataStoreExtendedPropertyTableDefinition] = Json.using[Json.WithDefaultValues].format

  val exportFormat: Format[DataStoreExtendedPropertyTableDefinition] =
    Format(format, OWrites[DataStoreExtendedPropertyTableDefinition](t => Json.obj("tableId" -> t.tableId, "tableName" -> t.tableName)))
}

/**
 * A property of an extended-property table.
 */
case class DataStoreExtendedPropertyDefinition(tableId: String, propertyName: String)

object DataStoreExtendedPropertyDefinition {
  implicit val format: Format[DataStoreExtendedPropertyDefinition] = Json.format

  val exportFormat: Format[DataStoreExtendedPropertyDefinition] = format
}
