package esri.workflow.utils.arcgisClient

import org.apache.pekko.stream.Materializer
import esri.workflow.utils.JsonHelpers._
import play.api.inject.ApplicationLifecycle
import play.api.libs.json.JsValue
import play.api.libs.ws.ahc.{AhcConfigBuilder, AhcWSClient, AhcWSClientConfigParser, StandaloneAhcWSClient}
import play.api.libs.ws.{WSClient, WSConfigParser, WSRequest, WSRequestFilter}
import play.api.{Configuration, Environment, Logger}
import play.shaded.ahc.org.asynchttpclient.DefaultAsyncHttpClient
import play.shaded.ahc.org.asynchttpclient.netty.ssl.JsseSslEngineFactory

import java.security.cert.{CertificateException, X509Certificate}
import javax.inject.{Inject, Singleton}
import javax.net.ssl.{SSLContext, X509TrustManager}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * WS client for the portal and its servers. Its HTTPS connections trust exactly the trust managers that
 * trustManagers gives when a request is made, and each request passes through the filters.
 */
@Singleton
class ArcGISClient(trustManagers: () => Future[Seq[X509TrustManager]], filters: Seq[WSRequestFilter],
                   config: Configuration, env: Environment)(implicit mat: Materializer, ec: ExecutionContext) {

  /**
   * The injected client: it trusts the platform's certificates, limits concurrent requests and is closed with the
   * application.
   */
  @Inject() def this(certificateReader: ArcGISCertificateReader, limiter: WSConcurrencyLimiter, config: Configuration,
                     env: Environment, lifecycle: ApplicationLifecycle, mat: Materializer, ec: ExecutionContext) = {
    this(() => certificateReader.getArcgisTrustManagers, Seq(limiter), config, env)(mat, ec)
    lifecycle.addStopHook(() => Future.successful(close()))
  }

  private implicit val logger: Logger = Logger(this.getClass)

  @volatile private var trusted: Seq[X509TrustManager] = Nil

  /** Trusts a chain when any of the current managers trusts it. */
  private object trustManager extends X509TrustManager {
    private def check(f: X509TrustManager => Unit): Unit =
      if (!trusted.exists(tm => Try(f(tm)).isSuccess)) throw new CertificateException("Certificate chain is not trusted")

    override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = check(_.checkClientTrusted(chain, authType))

    override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = check(_.checkServerTrusted(chain, authType))

    override def getAcceptedIssuers: Array[X509Certificate] = trusted.flatMap(_.getAcceptedIssuers).toArray
  }

  private var created: Option[WSClient] = None

  /** Made on first use, so a client that is closed unused starts nothing. */
  private def ws: WSClient = synchronized {
    created.getOrElse {
      val wsConfig = new WSConfigParser(config.underlying, env.classLoader).parse()
      val ahcConfig = new AhcWSClientConfigParser(wsConfig, config.underlying, env.classLoader).parse()
      val sslContext = SSLContext.getInstance("TLS")
      sslContext.init(null, Array(trustManager), null)
      val builder = new AhcConfigBuilder(ahcConfig).configure().setSslEngineFactory(new JsseSslEngineFactory(sslContext))
      val client = new AhcWSClient(new StandaloneAhcWSClient(new DefaultAsyncHttpClient(builder.build())))
      created = Some(client)
      client
    }
  }

  def url(url: String): Future[WSRequest] = trustManagers().map { tms =>
    trusted = tms
    filters.foldLeft(ws.url(url))(_.withRequestFilter(_))
  }

  /** GETs url as JSON (`f=json`, with the token if any); an error body fails the future. */
  def getJson(url: String, token: Option[String]): Future[JsValue] =
    this.url(url).flatMap(_.withQueryStringParameters(("f" -> "json") +: token.map("token" -> _).toSeq: _*).get()).map(_.getCheckedJson)

  def close(): Unit = synchronized(created.foreach(_.close()))
}

/**
 * Makes clients that trust given trust managers; the caller closes them.
 */
class ArcGISClientFactory @Inject()(limiter: WSConcurrencyLimiter, config: Configuration, env: Environment)
                                   (implicit mat: Materializer, ec: ExecutionContext) {
  def get(trustManagers: Future[Seq[X509TrustManager]]): ArcGISClient = new ArcGISClient(() => trustManagers, Seq(limiter), config, env)
}
