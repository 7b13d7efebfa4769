package esri.workflow.enterprise.utils.distributed

import esri.workflow.enterprise.utils.singleMachine.EnterpriseTimerServiceTest.{delivers, removes}
import esri.workflow.test.TestApp
import esri.workflow.test.TestApp.await
import esri.workflow.utils.AtomicSequenceApi
import esri.workflow.utils.security.EncryptionUtil
import com.esri.secure.crypto.{HashCrypto, SymmetricCrypto}
import org.apache.ignite.Ignite
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application
import play.api.cache.AsyncCacheApi

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import scala.concurrent.Future
import scala.concurrent.duration._

object DistributedModeTest {
  var app: Application = _
  val secret = "the-test-server-secret-key-of-32-chars"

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
    assertEquals("wmx_ignite_cluster", ignite.name())
    assertNotNull(ignite.services().service(esri.workflow.WorkflowConstants.IgniteServices.timerService))
  }

  @Test def statusCheckReachesTheNamedActorThroughTheCluster(): Unit = delivers(app)

  @Test def timerRemovedThroughTheProxyDoesNotFire(): Unit = removes(app)

  @Test def cacheSetsGetsAndRemoves(): Unit = {
    val cache = app.injector.instanceOf[AsyncCacheApi]
    await(cache.set("kept", "value"))
    await(cache.set("short", "value", 200.millis))
    assertEquals(Some("value"), await(cache.get[String]("kept")))
    assertEquals(None, await(cache.get[Integer]("kept")))
    assertEquals("value", await(cache.getOrElseUpdate[String]("kept")(Future.successful("other"))))
    assertEquals("computed", await(cache.getOrElseUpdate[String]("new")(Future.successful("computed"))))
    Thread.sleep(500)
    assertEquals(None, await(cache.get[String]("short")))
    await(cache.remove("kept"))
    assertEquals(None, await(cache.get[String]("kept")))
    await(cache.removeAll())
    assertEquals(None, await(cache.get[String]("new")))
  }

  @Test def sequenceBatchesFollowEachOther(): Unit = {
    val sequences = app.injector.instanceOf[AtomicSequenceApi]
    assertEquals(100L to 104L, await(sequences.getBatch("jobs", 5, Future.successful(100L))))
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
    assertEquals(64, encryption.getHashedSecretKey.length)
    assertFalse(encryption.getHashedSecretKey.contains(secret))
  }
}
