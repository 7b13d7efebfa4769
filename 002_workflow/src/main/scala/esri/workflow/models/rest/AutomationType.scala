/*
 * Lists how an automation creates jobs; JSON reads and writes each value by its name.
 */
package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * How an automation creates jobs.
 */
object AutomationType extends Enumeration {
  type AutomationType = Value

  val Scheduled = Value

  implicit val format: Format[AutomationType] = Json.formatEnum(this)
}
