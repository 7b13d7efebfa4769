package esri.workflow.utils.distributed

import play.api.cache.AsyncCacheApi

import javax.inject.{Inject, Provider}
import scala.concurrent.ExecutionContext

/**
 * Provides a cache. It is bound as a provider instance, so Guice injects its fields, the execution context among
 * them.
 */
abstract class CommonCacheProvider extends Provider[AsyncCacheApi] {
  @Inject
  private var executionContext: ExecutionContext = _

  protected implicit def ec: ExecutionContext = executionContext
}
