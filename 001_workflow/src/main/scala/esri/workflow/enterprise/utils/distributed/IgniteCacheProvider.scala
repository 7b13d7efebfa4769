/*
 * Builds on first access a replicated Ignite cache in the "default" data region, named by the
 * constructor argument, and wraps it as a Play async cache.
 */
package esri.workflow.enterprise.utils.distributed

import esri.workflow.utils.distributed.CommonCacheProvider
import org.apache.ignite.Ignite
import org.apache.ignite.cache.CacheMode
import org.apache.ignite.configuration.CacheConfiguration
import play.api.cache.AsyncCacheApi

import javax.inject.Inject

class IgniteCacheProvider(name: String) extends CommonCacheProvider {

  /**
   * Set by field injection after construction, so get must not be read before injection completes.
   */
  @Inject
  private var ignite: Ignite = _

  lazy val get: AsyncCacheApi = {
    val config = new CacheConfiguration[String, Any]()
    config.setName(name)
    config.setCacheMode(CacheMode.REPLICATED)
    config.setDataRegionName("default")
    new IgniteCacheApi(ignite.getOrCreateCache(config))
  }
}
