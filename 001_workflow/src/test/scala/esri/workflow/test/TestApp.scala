package esri.workflow.test

import play.api.inject.guice.GuiceApplicationBuilder
import play.api.{Application, Play}

/**
 * Starts an application from the project's own application.conf, with settings on top.
 */
object TestApp {
  def apply(settings: (String, Any)*): Application = {
    val app = new GuiceApplicationBuilder().configure(settings: _*).build()
    Play.start(app)
    app
  }
}
