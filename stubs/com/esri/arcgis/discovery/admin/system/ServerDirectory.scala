/*
 * Parses `directory.<name>` site settings anew on each call to all; malformed values throw.
 */
package com.esri.arcgis.discovery.admin.system

import standin.SiteFolder

/**
 * Stand-ins for the platform server's named server directories. Each is a site setting
 * `directory.<name>=<type>;<cleanup mode>;<path>`, for example `directory.arcgisoutput=OUTPUT;NONE;/srv/out`.
 */
object ServerDirectoryType extends Enumeration {
  val OUTPUT = Value
}

object ServerDirectoryCleanupMode extends Enumeration {
  val NONE, TIME_ELAPSED_SINCE_LAST_MODIFIED = Value
}

class ServerDirectory(name: String, directoryType: ServerDirectoryType.Value,
                      cleanupMode: ServerDirectoryCleanupMode.Value, path: String) {
  def getName: String = name
  def getType: ServerDirectoryType.Value = directoryType
  def getCleanupMode: ServerDirectoryCleanupMode.Value = cleanupMode
  def getDirectoryPath: String = path
}

object ServerDirectory {
  def all: Seq[ServerDirectory] = SiteFolder.named("directory").map { case (name, value) =>
    val Array(directoryType, cleanupMode, path) = value.split(";", 3).map(_.trim)
    new ServerDirectory(name, ServerDirectoryType.withName(directoryType), ServerDirectoryCleanupMode.withName(cleanupMode), path)
  }
}
