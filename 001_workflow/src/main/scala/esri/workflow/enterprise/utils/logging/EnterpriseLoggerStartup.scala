package esri.workflow.enterprise.utils.logging

import esri.workflow.utils.logging.LoggerStartup

/**
 * Logging set-up of an enterprise server; Play's own logger configuration serves it.
 */
class EnterpriseLoggerStartup extends LoggerStartup
