package esri.workflow.utils

import javax.inject.Singleton

import java.util.UUID

@Singleton
class WMXStringUtils {
  /** A new id for a data reference. */
  def uniqueId(): String = UUID.randomUUID().toString.replace("-", "")

  /** The item id of an item URL: its `id` query parameter or the segment after `/items/`. */
  def getItemId(url: String): Option[String] = """(?:[?&]id=|/items/)([0-9A-Za-z]+)""".r.findFirstMatchIn(url).map(_.group(1))

  /** The file name of a Content-Disposition header, such as `attachment; filename="data.zip"`. */
  def parseFilenameFromContentDispositionHeader(header: String): Option[String] =
    """filename\*?=(?:UTF-8'')?"?([^";]+)"?""".r.findFirstMatchIn(header).map(_.group(1).trim).filter(_.nonEmpty)
}
