package esri.workflow.enterprise.utils.distributed

import esri.workflow.utils.AtomicSequenceApi
import org.apache.ignite.Ignite
import org.apache.ignite.cache.CacheMode
import org.apache.ignite.configuration.AtomicConfiguration
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}

class IgniteAtomicSequenceApi(ignite: Ignite, configuration: Configuration)(implicit private[this] val _ec: ExecutionContext) extends AtomicSequenceApi {
  private val logger: Logger = Logger(this.getClass)

  logger.debug("Distributed Atomic Sequence created")

  /**
    * Attempts to get a batch of values for a given sequence. If the sequence does not exist, an initial value is
    * computed based upon defaultValueDef
    *
    * @param sequenceName name of the sequence
    * @param batchSize size of the sequence to return
    * @param defaultValueDef thunk to get the initial value of the sequence when it doesn't exist
    * @return the reserved batch of sequence values
    */
  def getBatch(sequenceName: String, batchSize: Long, defaultValueDef: => Future[Long]): Future[LazyList[Long]] = {
    // REPLICATED keeps a full copy of the sequence on every node.
    lazy val config: AtomicConfiguration = {
      val cfg = new AtomicConfiguration()
      cfg.setCacheMode(CacheMode.REPLICATED)
    }

    logger.trace(s"Checking if distributed atomic sequence '$sequenceName' exists")

    val future = try {
      // With create set to false, Ignite returns null for a missing sequence, and getAndAdd then
      // throws the NullPointerException caught below. getAndAdd returns the value before adding.
      Future.successful(ignite.atomicLong(sequenceName, config, -1, false).getAndAdd(batchSize))
    } catch {
      case _: NullPointerException => //sequence does not exist
        for {
          defaultValue <- defaultValueDef
        } yield {
          logger.debug(s"Sequence $sequenceName does not exist. Initializing sequence to value $defaultValue")
          // If another node created the sequence first, the existing value is used and
          // defaultValue is ignored. Errors here fail the returned future.
          ignite.atomicLong(sequenceName, config, defaultValue, true).getAndAdd(batchSize)
        }
    }

    // The end is exclusive, so start 100 with batchSize 5 gives 100 to 104 and leaves the sequence
    // at 105. A batchSize of 0 gives an empty list.
    for {start <- future} yield LazyList.range(start, start + batchSize)
  }
}
