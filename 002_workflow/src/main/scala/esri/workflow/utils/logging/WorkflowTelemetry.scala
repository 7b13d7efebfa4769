/*
 * Telemetry hooks that record nothing: the span methods only run the block and return its result,
 * and the counter returns Done.
 */
package esri.workflow.utils.logging

import org.apache.pekko.Done

import javax.inject.Singleton

@Singleton
class WorkflowTelemetry {
  def websocketSpan[T](traceName: String)(block: () => T): T = {
    // No-op
    block()
  }

  def emailSpan[T](traceName: String, attributes: Seq[(String, String)])(block: () => T): T = {
    // No-op
    block()
  }

  def incrementMetricCounter(name: String, incrementBy: Long, attributes: Seq[(String, String)] = Nil): Done = {
    // No-op
    Done
  }
}
