/*
 * Exposes PathFinder's stats, etc and log-home directory lookups as injectable instance methods.
 */
package esri.workflow.enterprise.utils

import com.esri.arcgis.discovery.util.PathFinder

class PathFinderUtil {
  def getDefaultStatsDir: String = PathFinder.getDefaultStatsDir
  def getEtcDir(create: Boolean): String = PathFinder.getEtcDir(create)
  def getDefaultLogHomeDir: String = PathFinder.getDefaultLogHomeDir
}
