/*
 * Starts one application in distributed mode for all tests and checks what the Ignite wiring
 * gives. The tests cover the node and its timer service, the shared timer checks from
 * EnterpriseTimerServiceTest, and timers shared with a second node started in the test. They also
 * cover the Ignite-backed cache, batches from atomic sequences, and encryption keyed by the hash
 * of the configured secret.
 */
package esri.workflow.enterprise.utils.distributed

import esri.workflow.enterprise.utils.singleMachine.EnterpriseTimerServiceTest.{delivers, removes}
import esri.workflow.WorkflowConstants.IgniteServices
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.test.{Recorder, TestApp, TestCheck}
import esri.workflow.test.TestApp.await
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.{AtomicSequenceApi, WorkflowIPUtil}
import esri.workflow.utils.security.EncryptionUtil
import com.esri.secure.crypto.{HashCrypto, SymmetricCrypto}
import org.apache.ignite.binary.{BinaryObjectException, BinaryReader, BinaryWriter, Binarylizable}
import org.apache.ignite.configuration.{DataRegionConfiguration, DataStorageConfiguration, IgniteConfiguration}
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder
import org.apache.ignite.{Ignite, Ignition}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application
import play.api.cache.AsyncCacheApi

import java.nio.charset.StandardCharsets
import javax.cache.CacheException
import java.nio.file.Files
import java.util.concurrent.TimeUnit.SECONDS
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** A cache value that Ignite cannot write. */
class Unwritable extends Binarylizable {
  /**
   * Throwing here makes storing this value in the Ignite cache fail.
   */
  override def writeBinary(writer: BinaryWriter): Unit = throw new BinaryObjectException("not writable")

  override def readBinary(reader: BinaryReader): Unit = ()
}

object DistributedModeTest {
  var app: Application = _
  /**
   * Used as play.http.secret.key; the encryption test expects the server key to be the hash of
   * this value.
   */
  val secret = "the-test-server-secret-key-of-32-chars"

  /**
   * A fresh temp work folder keeps persisted Ignite data from earlier runs out of the node.
   */
  @BeforeAll def start(): Unit = app = TestApp("wmx.distributed.enabled" -> true, "play.http.secret.key" -> secret,
    "wmx.distributed.workFolder" -> Files.createTempDirectory("ignite").toString)

  @AfterAll def stop(): Unit = app.stop()
}

class DistributedModeTest {
  import DistributedModeTest.{app, secret}

  @Test def nodeStartsActiveWithTheTimerService(): Unit = {
    val ignite = app.injector.instanceOf[Ignite]
    assertTrue(ignite.cluster().state().active())
    assertEquals(1, ignite.cluster().nodes().size())
    // The node is expected to run under this fixed instance name.
    assertEquals("wmx_ignite_cluster", ignite.name())
    assertNotNull(ignite.services().service(esri.workflow.WorkflowConstants.IgniteServices.timerService))
  }

  @Test def statusCheckReachesTheNamedActorThroughTheCluster(): Unit = delivers(app)

  @Test def timerRemovedThroughTheProxyDoesNotFire(): Unit = removes(app)

  @Test def timerScheduledOnOneNodeIsFoundAndRemovedFromAnother(): Unit = {
    // Discovery points at localhost:13820 so the second node joins the application's cluster; its
    // own ports have a range of 0, so they cannot move to other ports.
    val discovery = new TcpDiscoveryVmIpFinder().setAddresses(List("localhost:13820").asJava)
    val other = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("other").setAuthenticationEnabled(true)
      .setWorkDirectory(Files.createTempDirectory("ignite").toString)
      .setDataStorageConfiguration(new DataStorageConfiguration().setDefaultDataRegionConfiguration(new DataRegionConfiguration().setPersistenceEnabled(true)))
      .setDiscoverySpi(new TcpDiscoverySpi().setLocalPort(13821).setLocalPortRange(0).setIpFinder(discovery))
      .setCommunicationSpi(new TcpCommunicationSpi().setLocalPort(13831).setLocalPortRange(0)))
    try {
      // Waits until the node-singleton timer service has also been deployed on the joining node.
      while (other.services.service(IgniteServices.timerService) == null) Thread.sleep(50)
      val (step, received) = Recorder.stepActor(app.actorSystem)
      val ctx = RequestContext("token", "item", "2.3.0")
      val timers = app.injector.instanceOf[TimerService]
      val fromOther = new DistributedTimerProxy(other, app.injector.instanceOf[WorkflowIPUtil])
      // A timer scheduled through the application's proxy must be visible to, and removable
      // through, the other node's proxy.
      await(timers.scheduleStatusCheck("elsewhere", step, TestCheck(8), ctx, 500.millis))
      assertTrue(await(fromOther.containsKey("elsewhere")))
      assertEquals(Some(TestCheck(8)), await(fromOther.removeTimer("elsewhere")))
      // Scheduling "twice" again from the other node keeps check 9, while the forced schedule
      // replaces 11 with 12. Since "elsewhere" was removed, the three polls give 9, 12 and one
      // null, which collect drops.
      await(timers.scheduleStatusCheck("twice", step, TestCheck(9), ctx, 500.millis))
      await(fromOther.scheduleStatusCheck("twice", step, TestCheck(10), ctx, 500.millis))
      await(timers.scheduleStatusCheck("forced", step, TestCheck(11), ctx, 500.millis))
      await(fromOther.scheduleStatusCheck("forced", step, TestCheck(12), ctx, 500.millis, forceSetTimer = true))
      assertEquals(Set(9, 12), Seq.fill(3)(received.poll(1, SECONDS)).collect { case TestCheck(n, _) => n }.toSet)
    } finally other.close()
  }

  @Test def cacheSetsGetsAndRemoves(): Unit = {
    val cache = app.injector.instanceOf[AsyncCacheApi]
    await(cache.set("kept", "value"))
    await(cache.set("short", "value", 200.millis))
    assertEquals(Some("value"), await(cache.get[String]("kept")))
    // Reading the value with the wrong type gives None, not a cast error.
    assertEquals(None, await(cache.get[Integer]("kept")))
    assertEquals("value", await(cache.getOrElseUpdate[String]("kept")(Future.successful("other"))))
    assertEquals("computed", await(cache.getOrElseUpdate[String]("new")(Future.successful("computed"))))
    // Waits well past the 200 ms expiry of "short".
    Thread.sleep(500)
    assertEquals(None, await(cache.get[String]("short")))
    await(cache.remove("kept"))
    assertEquals(None, await(cache.get[String]("kept")))
    await(cache.removeAll())
    assertEquals(None, await(cache.get[String]("new")))
    // A value that cannot be serialized makes set fail with CacheException.
    assertThrows(classOf[CacheException], () => await(cache.set("unwritable", new Unwritable)))
  }

  @Test def sequenceBatchesFollowEachOther(): Unit = {
    val sequences = app.injector.instanceOf[AtomicSequenceApi]
    // The first batch starts at the given initial value: 100 with size 5 gives 100 to 104.
    assertEquals(100L to 104L, await(sequences.getBatch("jobs", 5, Future.successful(100L))))
    // The second batch continues at 105 for 3, giving 105 to 107; the initial value is not used
    // again, since its future would fail.
    assertEquals(105L to 107L, await(sequences.getBatch("jobs", 3, Future.failed(new IllegalStateException("not asked")))))
  }

  @Test def encryptsWithTheServerKeyAndDecryptsWithAPassphrase(): Unit = {
    val encryption = app.injector.instanceOf[EncryptionUtil]
    val hash = app.injector.instanceOf[HashCrypto]
    val symmetric = app.injector.instanceOf[SymmetricCrypto]
    def key(secret: String) = hash.hash(secret.getBytes(StandardCharsets.UTF_8))
    assertEquals("secret value", symmetric.decrypt(encryption.encryptString("secret value"), key(secret)))
    val exported = symmetric.encrypt("exported value", key("passphrase"))
    assertEquals("exported value", encryption.decryptString(exported, "passphrase"))
    assertThrows(classOf[Exception], () => encryption.decryptString(exported, "wrong passphrase"))
    // The hash is 32 bytes of SHA-256, so two hex digits per byte gives 64 characters.
    assertEquals(64, encryption.getHashedSecretKey.length)
    assertFalse(encryption.getHashedSecretKey.contains(secret))
  }
}
