package esri.workflow.utils.inject

import play.api.inject.Injector

import javax.inject.{Inject, Singleton}

/**
 * The application's injector, for objects that Guice does not create (such as Ignite's services).
 */
object GlobalContext {
  @volatile var injector: Injector = _
}

/**
 * Sets GlobalContext.injector when the application's injector is created.
 */
@Singleton
class GlobalContextInitializer @Inject()(injector: Injector) {
  GlobalContext.injector = injector
}
