package esri.workflow.test

import esri.workflow.models.ChangeExtractionMonitor.ExtractMessage
import esri.workflow.models.steps.CheckStatusMessage
import org.apache.pekko.actor.{Actor, ActorRef, ActorSystem, Props}

import java.util.UUID
import java.util.concurrent.{BlockingQueue, LinkedBlockingQueue}

/** The job engine's messages, as a test hands them in. */
case class TestCheck(n: Int, replyTo: Option[ActorRef] = None) extends CheckStatusMessage {
  override def withSender(sender: ActorRef): CheckStatusMessage = copy(replyTo = Some(sender))
}

case class TestExtract(n: Int) extends ExtractMessage

/** An actor that puts what it receives on a queue. */
class Recorder(queue: BlockingQueue[Any]) extends Actor {
  override def receive: Receive = { case message => queue.put(message) }
}

object Recorder {
  /** A step actor started under a new name, and what it receives. */
  def stepActor(system: ActorSystem): (String, BlockingQueue[Any]) = {
    val queue = new LinkedBlockingQueue[Any]()
    val name = s"step-${UUID.randomUUID()}"
    system.actorOf(Props(new Recorder(queue)), name)
    name -> queue
  }

  /** What the event stream carries of the class. */
  def eventStream(system: ActorSystem, of: Class[_]): BlockingQueue[Any] = {
    val queue = new LinkedBlockingQueue[Any]()
    system.eventStream.subscribe(system.actorOf(Props(new Recorder(queue))), of)
    queue
  }
}
