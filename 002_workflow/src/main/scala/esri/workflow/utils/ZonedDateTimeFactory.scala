package esri.workflow.utils

import javax.inject.Singleton

/**
 * Injectable clock for time-based output folder work.
 */
@Singleton
class ZonedDateTimeFactory
