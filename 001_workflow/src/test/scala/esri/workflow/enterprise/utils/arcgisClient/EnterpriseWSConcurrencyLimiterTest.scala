/*
 * Drives EnterpriseWSConcurrencyLimiter with one active and one queued slot, using an executor
 * whose responses the test completes by hand. The request is never sent, and the null responses
 * are never read. The tests check that a third request fails while two are held, and that a failed
 * request gives back its slot.
 */
package esri.workflow.enterprise.utils.arcgisClient

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test}
import play.api.Configuration
import play.api.libs.ws.ahc.AhcWSClient
import play.api.libs.ws.{StandaloneWSResponse, WSRequestExecutor}

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.util.Try

object EnterpriseWSConcurrencyLimiterTest {
  private val system = ActorSystem("limiter-test")
  private val ws = AhcWSClient()(Materializer(system))

  @AfterAll def stop(): Unit = { ws.close(); system.terminate() }
}

class EnterpriseWSConcurrencyLimiterTest {
  import EnterpriseWSConcurrencyLimiterTest.ws
  private implicit val ec: ExecutionContext = ExecutionContext.global
  private val request = ws.url("http://localhost/never-sent")
  /**
   * One request may run and one may wait; any request beyond that fails.
   */
  private val limiter = new EnterpriseWSConcurrencyLimiter(
    Configuration("wmx.concurrency.activeConnectionLimit" -> 1, "wmx.concurrency.queuedConnectionLimit" -> 1), ec)

  /** An executor whose n-th request completes when the n-th promise does; the response itself is never read. */
  private def executor(responses: Seq[Promise[StandaloneWSResponse]], started: AtomicInteger) =
    // started counts the requests that reached the wrapped executor, which shows which ones the
    // limiter let through.
    limiter(WSRequestExecutor(_ => responses(started.getAndIncrement()).future))

  @Test def oneRunsOneWaitsAndTheNextFails(): Unit = {
    val responses = Seq.fill(2)(Promise[StandaloneWSResponse]())
    val started = new AtomicInteger()
    val limited = executor(responses, started)

    val first = limited(request)
    val second = limited(request)
    val third = limited(request)
    // Only the first request reached the executor; the third found both slots taken and fails.
    assertEquals(1, started.get)
    assertTrue(Try(Await.result(third, 5.seconds)).isFailure)

    assertFalse(second.isCompleted)
    // Completing the first request frees its slot, which lets the queued second one reach the
    // executor.
    responses.head.success(null)
    Await.result(first, 5.seconds)
    responses(1).success(null)
    Await.result(second, 5.seconds)
    assertEquals(2, started.get)
  }

  @Test def failedRequestReleasesItsPermit(): Unit = {
    val responses = Seq.fill(2)(Promise[StandaloneWSResponse]())
    val started = new AtomicInteger()
    val limited = executor(responses, started)

    // The first response has already failed; the limiter must release that slot so the next
    // request still runs.
    responses.head.failure(new RuntimeException("refused"))
    assertTrue(Try(Await.result(limited(request), 5.seconds)).isFailure)
    val next: Future[StandaloneWSResponse] = limited(request)
    responses(1).success(null)
    Await.result(next, 5.seconds)
    assertEquals(2, started.get)
  }
}
