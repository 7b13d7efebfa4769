package esri.workflow.actors

import esri.workflow.models.EventStreamForwarder

/**
 * Sends notifications: it hands each one on to the actor system's event stream, where the server's senders take
 * them.
 */
class NotificationActor extends EventStreamForwarder

object NotificationActor {
  case class SendNotification(itemId: String, notification: Notification)
}

case class Notification(messageType: MessageType.Value, message: NotificationMessage)

object MessageType extends Enumeration {
  val ImportCompleted, ImportFailed = Value
}

trait NotificationMessage

case class ImportCompletedNotificationMessage(itemId: String) extends NotificationMessage

case class ImportFailedNotificationMessage(itemId: String, code: String) extends NotificationMessage
