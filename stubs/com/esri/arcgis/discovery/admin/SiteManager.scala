package com.esri.arcgis.discovery.admin

import com.esri.arcgis.discovery.admin.system.{ServerDirectory, ServerDirectoryType}
import standin.SiteFolder

/**
 * Stand-in for the platform server's site manager, read from the site folder (see standin.SiteFolder).
 * Settings in site.properties: siteReady, cloudObjectStore, directory.<name>, cluster.<name>.
 */
class SiteManager private () {
  def isSiteReady: Boolean = SiteFolder.flag("siteReady")

  def getLicenseManger: LicenseManager = new LicenseManager

  def isCloudNativeObjectStoreUsed: Boolean = SiteFolder.flag("cloudObjectStore")

  def getSystemManager: SystemManager = new SystemManager

  def getClusterManager: ClusterManager = new ClusterManager
}

object SiteManager {
  /** Throws without a site folder. */
  def getInstance(): SiteManager = {
    SiteFolder.path
    new SiteManager
  }
}

/** Stand-in for the licence manager. It always refuses: no file, setting or flag makes it say yes. */
class LicenseManager {
  def isWorkflowManagerLicensed: Boolean = false

  def isWorkflowManagerAdvancedLicensed: Boolean = false
}

class SystemManager {
  def getAllDirectories(directoryType: ServerDirectoryType.Value): Array[ServerDirectory] =
    ServerDirectory.all.filter(_.getType == directoryType).toArray
}

/** Each cluster is a setting `cluster.<name>=host1,host2`. */
class ClusterManager {
  def getAllClusters: Array[Cluster] =
    SiteFolder.named("cluster").map { case (_, hosts) => new Cluster(hosts.split(',').map(_.trim).filter(_.nonEmpty)) }.toArray
}

class Cluster(machines: Array[String]) {
  def getMachines: Array[String] = machines
}
