package esri.workflow.models.steps

import org.apache.pekko.actor.{ActorSelection, ActorSystem}

import javax.inject.{Inject, Singleton}

/**
 * Finds the job engine's step actors.
 */
@Singleton
class StepFactory @Inject()(actorSystem: ActorSystem) {
  /** The actor that its owner started under this name in the application's actor system. */
  def getStepActor(actorName: String): ActorSelection = actorSystem.actorSelection(s"/user/$actorName")
}
