package esri.workflow.utils.logging

/**
 * Logging set-up that must run before the services that log.
 */
trait LoggerStartup
