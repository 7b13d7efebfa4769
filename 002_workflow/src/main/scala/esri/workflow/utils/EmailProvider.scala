package esri.workflow.utils

/**
 * Sends email.
 */
trait EmailProvider

/**
 * Sends email over SMTP.
 */
class SMTPEmailProvider extends EmailProvider
