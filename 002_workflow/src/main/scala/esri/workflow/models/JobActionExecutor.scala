package esri.workflow.models

import org.apache.pekko.actor.{Actor, ActorRef, ActorSystem, Props}

import javax.inject.{Inject, Singleton}

/**
 * Runs job actions; step actors answer status checks to its callback actor.
 */
@Singleton
class JobActionExecutor @Inject()(actorSystem: ActorSystem) {
  val callbackActor: ActorRef = actorSystem.actorOf(Props(new EventStreamForwarder))
}

/**
 * Hands every message it receives on to the actor system's event stream, where the job engine takes them.
 */
class EventStreamForwarder extends Actor {
  override def receive: Receive = {
    case message => context.system.eventStream.publish(message)
  }
}
