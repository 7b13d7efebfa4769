/*
 * Exposes the injected typed actor reference for extraction messages as one injectable singleton.
 */
package esri.workflow.enterprise.utils

import esri.workflow.models.ChangeExtractionMonitor
import org.apache.pekko.actor.typed.ActorRef
import javax.inject.{Inject, Singleton}

@Singleton
class ChangeExtractionMonitorFactory @Inject()(val changeExtractionMonitor: ActorRef[ChangeExtractionMonitor.ExtractMessage])
