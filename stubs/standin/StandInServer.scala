package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer, HttpsConfigurator, HttpsServer}

import java.net.{HttpURLConnection, InetSocketAddress}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Stand-in for the servers these machines lack (the portal, the hosting server, feature and geoprocessing
 * services, download URLs): a small HTTP or HTTPS server on this machine that answers each request path from a
 * folder. Path /a/b is answered from the file <folder>/a/b, else from <folder>/a/b.json as JSON; a file
 * <that file>.headers holds extra response headers, one `Name: value` a line. The query string is not read.
 * Any other path gets a JSON error body with status 404.
 *
 * From the command line: `StandInServer <folder> <port> [<PKCS12 key store> <password>]` (HTTPS with a key store).
 */
object StandInServer {

  def start(folder: Path, port: Int = 0, keyStore: Option[(Path, String)] = None): HttpServer = {
    val address = new InetSocketAddress("localhost", port)
    val server = keyStore match {
      case Some((file, password)) =>
        val https = HttpsServer.create(address, 0)
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(file, password)))
        https
      case None => HttpServer.create(address, 0)
    }
    server.createContext("/", (exchange: HttpExchange) => answer(folder.toAbsolutePath.normalize, exchange))
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }

  private def sslContext(file: Path, password: String): SSLContext = {
    val ks = KeyStore.getInstance("PKCS12")
    Using.resource(Files.newInputStream(file))(ks.load(_, password.toCharArray))
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, password.toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(kmf.getKeyManagers, null, null)
    context
  }

  private def answer(folder: Path, exchange: HttpExchange): Unit = try {
    val requested = folder.resolve(exchange.getRequestURI.getPath.stripPrefix("/")).normalize
    val found = Seq(requested, Paths.get(requested.toString + ".json"))
      .find(f => f.startsWith(folder) && Files.isRegularFile(f))
    val headers = exchange.getResponseHeaders
    found match {
      case Some(file) =>
        val name = file.getFileName.toString
        headers.set("Content-Type", if (name.endsWith(".json")) "application/json" else "application/octet-stream")
        val extra = Paths.get(file.toString + ".headers")
        if (Files.isRegularFile(extra)) Files.readAllLines(extra).asScala.map(_.split(":", 2)).collect {
          case Array(key, value) => headers.add(key.trim, value.trim)
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, Files.size(file))
        Files.copy(file, exchange.getResponseBody)
      case None =>
        val body = s"""{"error":{"code":404,"message":"Not found: ${exchange.getRequestURI.getPath}"}}""".getBytes(StandardCharsets.UTF_8)
        headers.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, body.length)
        exchange.getResponseBody.write(body)
    }
  } finally exchange.close()

  def main(args: Array[String]): Unit = {
    val keyStore = if (args.length >= 4) Some(Paths.get(args(2)) -> args(3)) else None
    val server = start(Paths.get(args(0)), args(1).toInt, keyStore)
    println(s"Stand-in server on ${if (keyStore.isDefined) "https" else "http"}://localhost:${server.getAddress.getPort}/ serving ${args(0)}")
  }
}
