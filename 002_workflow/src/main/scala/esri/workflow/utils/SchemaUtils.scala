package esri.workflow.utils

import javax.inject.Singleton

/**
 * Schema versions such as "2.1.0", compared part by part; a missing part counts as 0.
 */
@Singleton
class SchemaUtils {
  def parseSchemaString(version: String): Seq[Int] = version.split('.').toSeq.map(_.trim.toInt)

  /** True only when a is strictly newer than b. */
  def isSchemaNewer(a: Seq[Int], b: Seq[Int]): Boolean = compare(a, b) > 0

  /** True when the current version is older than the required one. */
  def isSchemaOutOfDate(current: String, required: String): Boolean = compare(parseSchemaString(current), parseSchemaString(required)) < 0

  private def compare(a: Seq[Int], b: Seq[Int]): Int = a.zipAll(b, 0, 0).map { case (x, y) => x.compare(y) }.find(_ != 0).getOrElse(0)
}
