package esri.workflow.utils

import scala.concurrent.Future

/**
 * Named sequences that hand out batches of values.
 */
trait AtomicSequenceApi {
  /** The next batchSize values of the sequence; a new sequence starts at defaultValueDef. */
  def getBatch(sequenceName: String, batchSize: Long, defaultValueDef: => Future[Long]): Future[LazyList[Long]]
}
