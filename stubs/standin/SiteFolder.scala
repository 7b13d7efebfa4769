package standin

import java.io.{FileInputStream, InputStreamReader}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.util.Properties
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Stand-in helper, not platform code: the site folder that the platform SDK stand-ins read.
 * It is named by the system property `platform.site`, else the environment variable `PLATFORM_SITE`.
 * Without one, every stand-in that needs the site throws, as on a machine without the platform server.
 */
object SiteFolder {
  def path: Path =
    Option(System.getProperty("platform.site")).orElse(sys.env.get("PLATFORM_SITE")).map(Paths.get(_))
      .filter(Files.isDirectory(_))
      .getOrElse(throw new IllegalStateException("No platform site folder: set platform.site or PLATFORM_SITE"))

  /** The site's settings, read again on every call from `site.properties`. */
  def properties: Properties = {
    val props = new Properties()
    val file = path.resolve("site.properties")
    if (Files.exists(file))
      Using.resource(new InputStreamReader(new FileInputStream(file.toFile), StandardCharsets.UTF_8))(props.load)
    props
  }

  def get(key: String): Option[String] = Option(properties.getProperty(key)).map(_.trim)

  def flag(key: String): Boolean = get(key).exists(_.toBoolean)

  /** The settings named `<prefix>.<name>`, as (name, value) pairs. */
  def named(prefix: String): Seq[(String, String)] =
    properties.stringPropertyNames.asScala.toSeq.sorted.collect {
      case key if key.startsWith(prefix + ".") => key.stripPrefix(prefix + ".") -> properties.getProperty(key).trim
    }
}
