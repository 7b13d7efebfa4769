package esri.workflow.test

import play.api.inject.guice.GuiceApplicationBuilder
import play.api.{Application, Play}
import standin.StandInServer

import java.nio.file.{Files, Path, Paths}
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.sys.process._

/**
 * Starts an application from the project's own application.conf, with settings on top.
 */
object TestApp {
  def apply(settings: (String, Any)*): Application = {
    val app = new GuiceApplicationBuilder().configure(settings: _*).build()
    Play.start(app)
    app
  }

  def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  /** Writes files (path -> content) under a new folder. */
  def folder(files: (String, String)*): Path = {
    val dir = Files.createTempDirectory("files")
    files.foreach { case (name, content) =>
      Files.createDirectories(dir.resolve(name).getParent)
      Files.writeString(dir.resolve(name), content)
    }
    dir
  }

  /** Starts the stand-in server on the files, over HTTPS with a key store when given; gives its base URL. */
  def server(files: Path, keyStore: Option[Path] = None): String = {
    val server = StandInServer.start(files, 0, keyStore.map(_ -> TestCerts.password))
    s"${if (keyStore.isDefined) "https" else "http"}://localhost:${server.getAddress.getPort}"
  }
}

/**
 * Key stores with self-signed certificates for localhost, made with the JDK's keytool.
 */
object TestCerts {
  val password = "changeit"
  private val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString

  def keyStore(dir: Path, cn: String): Path = {
    val file = dir.resolve(s"$cn.p12")
    Seq(keytool, "-genkeypair", "-alias", cn, "-keyalg", "RSA", "-validity", "2", "-dname", s"CN=$cn",
      "-ext", "SAN=dns:localhost", "-keystore", file.toString, "-storetype", "PKCS12", "-storepass", password).!!
    file
  }

  def exportCertificate(keyStore: Path, cn: String, to: Path): Unit = {
    Files.createDirectories(to.getParent)
    Seq(keytool, "-exportcert", "-rfc", "-alias", cn, "-keystore", keyStore.toString, "-storepass", password, "-file", to.toString).!!
  }
}
