/*
 * Guice wiring for an enterprise deployment. configure always binds the eager
 * GlobalContextInitializer, both actors and the default file system, then branches on the
 * distributed flag. In distributed mode, DistributedProviders supplies an Ignite-backed cache, one
 * shared Ignite node built by IgniteStartup, a timer proxy and atomic sequences, and it eagerly
 * deploys the Ignite timer. Otherwise the single-machine timer and Play's caffeine cache are
 * bound.
 */
package esri.workflow.utils.inject

import com.esri.arcgis.discovery.admin.SiteManager
import com.google.inject.{AbstractModule, Provides}
import esri.workflow.WorkflowConstants.IgniteServices
import esri.workflow.actors.NotificationActor
import esri.workflow.enterprise.utils.distributed._
import esri.workflow.enterprise.utils.singleMachine.EnterpriseTimerService
import esri.workflow.models.ChangeExtractionMonitor
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.logging.LoggerStartup
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{AtomicSequenceApi, WorkflowIPUtil}
import javax.inject.{Inject, Singleton}
import org.apache.ignite.Ignite
import play.api.cache.AsyncCacheApi
import play.api.cache.caffeine.CaffeineCacheModule
import play.api.inject.ApplicationLifecycle
import play.api.inject.guice.{BinderOption, GuiceableModule}
import play.api.libs.concurrent.PekkoGuiceSupport
import play.api.{Configuration, Environment}

import java.nio.file.{FileSystem, FileSystems}
import scala.concurrent.ExecutionContext

/**
 * Binds what nothing else provides. `wmx.distributed.enabled` picks single-machine timers and Play's caffeine
 * cache, or an Ignite node with its timers, cache and sequences.
 */
class EnterpriseWorkflowProviders(environment: Environment, configuration: Configuration) extends AbstractModule with PekkoGuiceSupport {

  /**
   * A missing setting means single-machine mode.
   */
  private val distributed = configuration.getOptional[Boolean]("wmx.distributed.enabled").getOrElse(false)

  override def configure(): Unit = {
    bind(classOf[GlobalContextInitializer]).asEagerSingleton()
    bindTypedActor(ChangeExtractionMonitor(), "changeExtractionMonitor")
    bindActor[NotificationActor]("notificationActor")
    bind(classOf[FileSystem]).toInstance(FileSystems.getDefault)

    if (distributed) install(new DistributedProviders)
    else {
      bind(classOf[TimerService]).to(classOf[EnterpriseTimerService]).in(classOf[Singleton])
      // CaffeineCacheModule is a Play module, so it is converted with this application's
      // environment and configuration before Guice can install it.
      install(GuiceableModule.guice(environment, configuration, Set.empty[BinderOption])(new CaffeineCacheModule))
    }
  }
}

/**
 * The Ignite node and what runs on it.
 */
private class DistributedProviders extends AbstractModule {
  override def configure(): Unit = {
    // Every cache operation goes to the Ignite cache named workflowCache.
    bind(classOf[AsyncCacheApi]).toProvider(new IgniteCacheProvider("workflowCache"))
    // This binding is eager because the constructor does the deployment; it therefore also forces
    // the Ignite node to be built at start-up.
    bind(classOf[IgniteTimerDeployment]).asEagerSingleton()
  }

  /**
   * A singleton, so the cache, timer proxy, sequences and deployment all use one Ignite node.
   */
  @Provides
  @Singleton
  def provideIgnite(igniteStartup: IgniteStartup, env: Environment, config: Configuration, lifecycle: ApplicationLifecycle,
                    loggerStartup: LoggerStartup, encryptionUtil: EncryptionUtil, maybeSiteManager: Option[SiteManager],
                    ec: ExecutionContext): Ignite =
    igniteStartup.create(env, config, lifecycle, loggerStartup, encryptionUtil, maybeSiteManager)(ec)

  @Provides
  @Singleton
  def provideTimerService(ignite: Ignite, ipUtil: WorkflowIPUtil): TimerService = new DistributedTimerProxy(ignite, ipUtil)

  @Provides
  @Singleton
  def provideAtomicSequenceApi(ignite: Ignite, config: Configuration, ec: ExecutionContext): AtomicSequenceApi =
    new IgniteAtomicSequenceApi(ignite, config)(ec)
}

/**
 * Deploys the timer service on every node of the cluster once this node has started.
 */
private class IgniteTimerDeployment @Inject()(ignite: Ignite) {
  // deployNodeSingleton places one IgniteTimer on each cluster node under the timerService name,
  // which is the name lookups use.
  ignite.services().deployNodeSingleton(IgniteServices.timerService, new IgniteTimer)
}
