/*
 * Shared timer checks that run against whichever TimerService the given application binds. This
 * class runs them on a single-machine app, and DistributedModeTest reuses delivers and removes.
 * Each check records deliveries through a Recorder step actor and polls with timeouts, so a
 * message that never arrives shows up as null.
 */
package esri.workflow.enterprise.utils.singleMachine

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.ChangeExtractionMonitor.ExtractMessage
import esri.workflow.models.JobActionExecutor
import esri.workflow.test.TestApp.await
import esri.workflow.test.{Recorder, TestApp, TestCheck, TestExtract}
import esri.workflow.utils.distributed.TimerService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application

import java.util.concurrent.TimeUnit.{MILLISECONDS, SECONDS}
import scala.concurrent.duration._

object EnterpriseTimerServiceTest {
  var app: Application = _

  @BeforeAll def start(): Unit = app = TestApp()

  @AfterAll def stop(): Unit = app.stop()

  private val ctx = RequestContext("token", "item", "2.3.0")

  /* The status-check timers' jobs, whichever timers the application binds. */

  def delivers(app: Application): Unit = {
    val timers = app.injector.instanceOf[TimerService]
    // The delivered check is expected to have the job executor's callback actor filled in.
    val callback = app.injector.instanceOf[JobActionExecutor].callbackActor
    val (step, received) = Recorder.stepActor(app.actorSystem)
    val start = System.nanoTime
    await(timers.scheduleStatusCheck("fires", step, TestCheck(1), ctx, 300.millis))
    assertTrue(await(timers.containsKey("fires")))
    assertEquals(TestCheck(1, Some(callback)), received.poll(5, SECONDS))
    // Delivery must come no earlier than the 300 ms delay.
    assertTrue(System.nanoTime - start >= 300.millis.toNanos)
  }

  def removes(app: Application): Unit = {
    val timers = app.injector.instanceOf[TimerService]
    val (step, received) = Recorder.stepActor(app.actorSystem)
    await(timers.scheduleStatusCheck("removed", step, TestCheck(2), ctx, 300.millis))
    assertEquals(Some(TestCheck(2)), await(timers.removeTimer("removed")))
    // A second removal finds nothing, so it returns None.
    assertEquals(None, await(timers.removeTimer("removed")))
    assertFalse(await(timers.containsKey("removed")))
    // Waiting 600 ms, twice the delay, shows the removed timer never fires.
    assertNull(received.poll(600, MILLISECONDS))
  }

  def keepsOrForces(app: Application): Unit = {
    val timers = app.injector.instanceOf[TimerService]
    val (step, received) = Recorder.stepActor(app.actorSystem)
    await(timers.scheduleStatusCheck("kept", step, TestCheck(3), ctx, 200.millis))
    await(timers.scheduleStatusCheck("kept", step, TestCheck(4), ctx, 200.millis))
    await(timers.scheduleStatusCheck("forced", step, TestCheck(5), ctx, 200.millis))
    await(timers.scheduleStatusCheck("forced", step, TestCheck(6), ctx, 200.millis, forceSetTimer = true))
    // The third poll times out to null, which collect drops, leaving checks 3 and 6: the first of
    // "kept" and the forced one of "forced".
    val arrived = Seq.fill(3)(received.poll(600, MILLISECONDS)).collect { case TestCheck(n, _) => n }.toSet
    assertEquals(Set(3, 6), arrived)
  }

  def extracts(app: Application): Unit = {
    val timers = app.injector.instanceOf[TimerService]
    val extracts = Recorder.eventStream(app.actorSystem, classOf[ExtractMessage])
    // The extract message is expected on the actor system's event stream after the 100 ms delay.
    timers.scheduleExtractChangesStatusCheck(TestExtract(7), 100.millis)
    assertEquals(TestExtract(7), extracts.poll(5, SECONDS))
  }
}

class EnterpriseTimerServiceTest {
  import EnterpriseTimerServiceTest._

  @Test def statusCheckReachesTheNamedActorAfterTheWait(): Unit = delivers(app)

  @Test def removedTimerDoesNotFire(): Unit = removes(app)

  @Test def secondScheduleKeepsTheFirstUnlessForced(): Unit = keepsOrForces(app)

  @Test def extractMessageReachesTheEventStream(): Unit = extracts(app)
}
