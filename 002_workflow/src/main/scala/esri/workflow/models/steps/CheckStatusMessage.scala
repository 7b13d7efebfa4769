package esri.workflow.models.steps

import org.apache.pekko.actor.ActorRef

/**
 * A status check that a timer sends to a step actor. The job engine's messages implement it; they cross
 * Ignite, so they are serializable.
 */
trait CheckStatusMessage extends Serializable {
  /** The message to send, answering to sender. */
  def withSender(sender: ActorRef): CheckStatusMessage
}
