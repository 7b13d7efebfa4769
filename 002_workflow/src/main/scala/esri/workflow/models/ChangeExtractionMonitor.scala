package esri.workflow.models

import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.eventstream.EventStream
import org.apache.pekko.actor.typed.scaladsl.Behaviors

/**
 * Monitors change extractions: hands each extract message on to the actor system's event stream, where the job
 * engine takes them.
 */
object ChangeExtractionMonitor {
  /** The monitor's protocol; the job engine's messages implement it. They cross Ignite, so they are serializable. */
  trait ExtractMessage extends Serializable

  def apply(): Behavior[ExtractMessage] = Behaviors.receive { (context, message) =>
    context.system.eventStream ! EventStream.Publish(message)
    Behaviors.same
  }
}
