/*
 * Builds the X.509 trust managers used for HTTPS calls to ArcGIS components by collecting
 * certificates from several sources into key stores. The load first fetches the portal
 * certificate, builds a temporary client trusting it, resolves the hosting server URL and fetches
 * that server's certificate. It then adds the site HTTPS key store and the certificate files found
 * under each machine directory of the config store. Certificates are captured by opening a
 * throwaway connection whose trust strategy records the presented chain and then rejects it. The
 * result is kept as a Future, and a flag set when the hosting URL can't be resolved makes the next
 * request load it again.
 */
package esri.workflow.enterprise.utils.arcgisClient

import java.nio.file.FileSystem
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import esri.workflow.enterprise.da.featureLayer.EnterpriseHostingServerUrlProvider
import esri.workflow.enterprise.utils.security.KeyStoreUtil
import esri.workflow.models.portal.PortalUrlProvider
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.arcgisClient.{ArcGISCertificateReader, ArcGISClient, ArcGISClientFactory}
import org.apache.commons.lang3.StringUtils
import org.apache.http.ssl.{SSLContextBuilder, TrustStrategy}
import org.apache.pekko.stream.Materializer
import play.api.libs.ws.WSConfigParser
import play.api.libs.ws.ahc.{AhcConfigBuilder, AhcWSClient, AhcWSClientConfigParser, StandaloneAhcWSClient}
import play.api.{Configuration, Environment, Logger}
import play.shaded.ahc.org.asynchttpclient.DefaultAsyncHttpClient
import play.shaded.ahc.org.asynchttpclient.netty.ssl.JsseSslEngineFactory

import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.{CertificateException, CertificateFactory, X509Certificate}
import java.text.SimpleDateFormat
import javax.inject.{Inject, Singleton}
import javax.net.ssl.{TrustManagerFactory, X509TrustManager}
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

/**
 * As a singleton under injection, the cached Future and the reload flag are shared by every caller
 * of this reader.
 */
@Singleton
class EnterpriseArcGISCertificateReader @Inject() (maybeSiteMgr: Option[SiteManager],
                                                   maybeConfigStore: Option[ConfigStore],
                                                   keyStoreUtil: KeyStoreUtil,
                                                   certUtil: ArcGISCertificateUtil,
                                                   urlProvider: PortalUrlProvider,
                                                   arcGISClientFactory: ArcGISClientFactory,
                                                   hostingUrlProviderFactory: HostingServerUrlProviderFactory,
                                                   fs: FileSystem,
                                                   config: Configuration)
                                                  (implicit private val ec: ExecutionContext, private val mat: Materializer) extends ArcGISCertificateReader {
  private val logger = Logger(this.getClass)
  /**
   * Loading starts as soon as the instance is built; callers get this same Future until a reload
   * is requested.
   */
  private var arcgisTrustManagers = loadArcGISTrustManagers
  /**
   * Only ever assigned true, by the hosting server lookup, so once set, each later call to
   * getArcgisTrustManagers starts a fresh load.
   */
  private var trustManagersNeedReload = false

  /**
   * Replaces the cached Future before returning it when a reload was requested; otherwise returns
   * the cached load, finished or not.
   */
  override def getArcgisTrustManagers: Future[Seq[X509TrustManager]] = {
    if (trustManagersNeedReload) {
      logger.debug("Reloading trusted certificates")
      arcgisTrustManagers = loadArcGISTrustManagers
    }

    arcgisTrustManagers
  }

  /**
   * Never starts a load: gives None while the current load is still running, then Some of its
   * Success or Failure.
   */
  override def getPreloadedArcGISTrustManagers: Option[Try[Seq[X509TrustManager]]] = {
    arcgisTrustManagers.value
  }

  private def loadArcGISTrustManagers: Future[Seq[X509TrustManager]] = {
    logger.debug("Loading trusted certificates")
    for {
      portalKeyStore <- getPortalKeyStore
      // The portal store must come first because this client trusts only it; get throws if no X509
      // trust manager is produced, which fails the whole load.
      client = arcGISClientFactory.get(Future.successful(List(createTrustManager(portalKeyStore).get)))
      hostingUrlProvider = hostingUrlProviderFactory.get(client)
      // getHostingServerKeyStore recovers every failure into an empty store, so this step does not
      // fail the load.
      hostingKeyStore <- getHostingServerKeyStore(hostingUrlProvider)
    } yield {
      client.close()

      // A failure reading machine certificates is logged and skipped instead of failing the load.
      val remoteKeyStore = Try(getRemoteKeyStore)
      remoteKeyStore.failed.foreach(t => logger.warn("Unable to read machine certificates. HTTPS connections may fail due to untrusted certificates", t))
      // Stores are combined as local, remote, portal, hosting; empty stores are dropped, as are
      // stores whose trust manager creation throws, and the Option results are flattened. For
      // example, with portal trust disabled its empty store is dropped and at most three managers
      // remain.
      val trustManagers = (getLocalKeyStore.toSeq ++ remoteKeyStore.toOption :+ portalKeyStore :+ hostingKeyStore)
        .filter(_.size() > 0)
        .flatMap(ks => Try(createTrustManager(ks)).toOption)
        .flatten

      // Wrapped in Try so a failure while describing certificates cannot fail the load.
      Try(logTrustManagersCerts(trustManagers))

      trustManagers
    }
  }

  //noinspection UnstableApiUsage
  private def logTrustManagersCerts(tms: Seq[X509TrustManager]): Unit = {
    // Returns early so certificates are not formatted when debug logging is off.
    if (!logger.isDebugEnabled) {
      return
    }

    val certs = tms.flatMap(_.getAcceptedIssuers)
    val dtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ")
    val certDescriptions = certs.filter(_ != null).map { cert =>
      val name = cert.getSubjectX500Principal.getName
      val issuer = cert.getIssuerX500Principal.getName
      val validUntil = dtFormatter.format(cert.getNotAfter)
      // getSubjectAlternativeNames returns null when the certificate has no SAN extension, which
      // is printed as None.
      val sans = Option(cert.getSubjectAlternativeNames)
        .map(_.asScala.map(_.toString).mkString(", "))
        .getOrElse("None")

      s"Certificate: $name, Issued By: $issuer, Valid Until: $validUntil, SANs: $sans"
    }
    logger.debug("Trust manager contains:\n\t" + certDescriptions.mkString("\n\t"))
  }

  private def getLocalKeyStore: Option[KeyStore] = {
    // Without a site manager, or before the site is ready, no local store is read at all.
    if (maybeSiteMgr.isEmpty || !maybeSiteMgr.get.isSiteReady) {
      logger.warn("ArcGIS Server Site has not been configured. HTTPS connections may fail due to untrusted certificates")

      None
    } else {
      // getSiteHttpsKeyStore already recovers into an empty store, so this Try only catches
      // failures of that recovery; an empty result is dropped later by the size filter.
      val keyStores = Try(getSiteHttpsKeyStore).toOption
      if (keyStores.isEmpty) {
        logger.warn("Did not find any local machine key stores")
      }

      keyStores
    }
  }

  /**
   * Reads the site key store as PKCS12 with the password from keyStoreUtil; any failure yields an
   * empty store of the default type.
   */
  private def getSiteHttpsKeyStore: KeyStore = {
    Try {
      val password = keyStoreUtil.getKeyStorePassword
      logger.trace("Got password")

      keyStoreUtil.getKeyStoreFromConfigStore(password, pkcs12 = true).get
    }.recover {
      case t: Throwable =>
        logger.warn("Failed to get site key store. HTTPS connections may fail due to untrusted certificates", t)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
        keyStore.load(null, null)

        keyStore
    }.get
  }

  private def getRemoteKeyStore: KeyStore = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    // A KeyStore must be loaded before setCertificateEntry can be called; loading with null makes
    // it empty.
    keyStore.load(null)

    if (maybeConfigStore.isEmpty) {
      logger.warn("Unable to get ArcGIS Config Store. HTTPS connections may fail due to untrusted certificates")

      keyStore
    } else {
      // The connectionString property is used as a filesystem path, and each subdirectory of its
      // machines folder is treated as one machine.
      val props = maybeConfigStore.get.getConfigStoreConnection.toProperties
      val actualSiteLocation = props.getProperty("connectionString")

      val machinesDirectory = fs.getPath(actualSiteLocation, "machines")
      logger.debug(s"Looking for machines under directory $machinesDirectory")
      // toSeq builds a strict collection, so entries are read before Using closes the directory
      // stream.
      val machineDirectories = Using.resource(Files.newDirectoryStream(machinesDirectory))(_.iterator().asScala
        .filter(d => Files.isDirectory(d)).toSeq)

      val certFiles = machineDirectories.flatMap { machineDir =>
        logger.debug(s"Looking for certificates to trust under $machineDir")

        // Only direct children of the machine directory ending in .cer or .crt are matched.
        Using.resource(Files.newDirectoryStream(machineDir, "*.{cer,crt}"))(_.asScala.toSeq)
      }

      val cf = CertificateFactory.getInstance("X.509")
      val machineCertPairs = certFiles.flatMap { certFile =>
        // Files that fail to open or parse are skipped; the file name becomes the alias, so if two
        // machines both hold server.crt, only the one stored last stays in the key store.
        Using(Files.newInputStream(certFile))(cf.generateCertificate(_).asInstanceOf[X509Certificate])
          .toOption.map(cert => (certFile.getFileName.toString, cert))
      }

      if (machineCertPairs.isEmpty) {
        logger.warn("Did not find any machine certificates")
      }
      logger.trace(s"Read certificates: $machineCertPairs")

      machineCertPairs.foreach(machineCertPair => keyStore.setCertificateEntry(machineCertPair._1, machineCertPair._2))

      keyStore
    }
  }

  private def getPortalKeyStore(implicit mat: Materializer, ec: ExecutionContext): Future[KeyStore] = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, null)
    // Trusting the portal certificate is on unless wmx.trustPortal is set to false.
    if (!config.getOptional[Boolean]("wmx.trustPortal").getOrElse(true)) {
      // Explicitly trusting the portal certificate is not enabled
      logger.warn("Not retrieving hosting server certificate, based on configuration")

      Future.successful(keyStore)
    } else {
      (for {
        portalUrl <- urlProvider.getPrivatePortalUrl
        // The certificate is taken from a request to the private portal URL with
        // /sharing/rest/info appended.
        cert <- certUtil.getRequestCertificate(s"$portalUrl/sharing/rest/info")
      } yield {
        // The alias is the subject name string, so this store holds at most one entry.
        keyStore.setCertificateEntry(cert.getSubjectX500Principal.toString, cert)
        logger.debug("Got portal cert")
        logger.trace(s"Certificate = $cert")

        keyStore
      }).recover {
        // Any failure leaves the store empty, and the size filter in loadArcGISTrustManagers then
        // drops it.
        case t: Throwable =>
          logger.warn("Unable to get portal certificate", t)
          keyStore
      }
    }
  }

  private def getHostingServerKeyStore(hostingServerUrlProvider: HostingServerUrlProvider)
                                      (implicit mat: Materializer, ec: ExecutionContext): Future[KeyStore] = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, null)
    // Trusting the hosting server certificate is on unless wmx.trustHostingServer is set to false.
    if (!config.getOptional[Boolean]("wmx.trustHostingServer").getOrElse(true)) {
      // Explicitly trusting the hosting server certificate is not enabled
      logger.debug("Not retrieving hosting server certificate, based on configuration")

      Future.successful(keyStore)
    } else {
      (for {
        // Try catches an exception thrown while starting the lookup, and recover turns a failed
        // lookup into None and requests a reload on the next call.
        maybeHostedLayerUrl <- Try(hostingServerUrlProvider.getHostingServerBaseUrl(None, None).map(Some(_)))
          .tryToFuture
          .recover {
            case _: Throwable =>
              logger.debug("Unable to determine hosting server URL. Will reload trusted certificates")
              trustManagersNeedReload = true

              None
          }
        maybeCert: Option[X509Certificate] <- {
          if (maybeHostedLayerUrl.isDefined) {
            val hostedLayerUrl = maybeHostedLayerUrl.get

            // A blank URL or one not starting with http, which also covers https, is handled like
            // a missing URL.
            if (StringUtils.isBlank(hostedLayerUrl) || !hostedLayerUrl.startsWith("http")) {
              logger.debug("Unable to determine hosting server URL. Will reload trusted certificates")
              trustManagersNeedReload = true

              Future.successful(None)
            } else {
              // A failed certificate fetch here falls through to the outer recover, which returns
              // the empty store.
              certUtil.getRequestCertificate(hostedLayerUrl).map(Some(_))
            }
          } else {
            logger.debug("Unable to determine hosting server URL. Will reload trusted certificates")
            trustManagersNeedReload = true

            Future.successful(None)
          }
        }
      } yield {
        if (maybeCert.isDefined) {
          logger.debug("Got hosting server certs. Adding certificate(s) to key store")

          val cert = maybeCert.get
          logger.trace(s"Certificate = $cert")
          keyStore.setCertificateEntry(cert.getSubjectX500Principal.toString, cert)
          keyStore
        } else {
          // Reached when the URL was missing or unusable; the empty store is returned and later
          // dropped.
          logger.warn("Unable to get hosting certificate from key store")

          keyStore
        }
      }).recover {
        case t: Throwable =>
          logger.warn("Unable to get hosting server certificate", t)
          keyStore
      }
    }
  }

  /**
   * Returns the first X509TrustManager built from the given store, or None if the factory produces
   * none.
   */
  private def createTrustManager(keyStore: KeyStore) = {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(keyStore)

    tmf.getTrustManagers.collectFirst {
      case tm: X509TrustManager => tm
    }
  }
}

private[arcgisClient] class HostingServerUrlProviderFactory @Inject()(maybeConfigStore: Option[ConfigStore], config: Configuration)
                                                                     (implicit val ec: ExecutionContext) {

  /**
   * Each call builds a new EnterpriseHostingServerUrlProvider from the config store and
   * configuration.
   */
  def get(client: ArcGISClient): HostingServerUrlProvider = {
    new EnterpriseHostingServerUrlProvider(maybeConfigStore, config)
  }
}

/**
 * Apache trust strategy used to cache certificate
 */
private class CacheCertificateTrustStrategy extends TrustStrategy {
  /**
   * Null until a TLS handshake has called isTrusted.
   */
  private var chain: Seq[X509Certificate] = _

  def getLastChain: Seq[X509Certificate] = this.chain

  @throws[CertificateException]
  override def isTrusted(chain: Array[X509Certificate], authType: String): Boolean = {
    this.chain = chain.toIndexedSeq
    false
  }
}

/**
 * Used by Certificate Readers to get ArcGIS SSL Certificates
 */
private class ArcGISCertificateUtil @Inject()(config: Configuration,
                                              env: Environment)
                                             (implicit private val mat: Materializer,
                                              private val ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  /**
   * Fetches and returns X509 Certificate from the specified URL
   *
   * @param url URL to get SSL Certificate from
   * @return [[X509Certificate]]
   */
  def getRequestCertificate(url: String): Future[X509Certificate] = {
    logger.debug(s"Getting cert from $url")
    // Client settings come from the Play WS configuration, and only the SSL engine is replaced
    // below.
    val wsClientConfig = new WSConfigParser(config.underlying, env.classLoader).parse()
    val clientConfig = new AhcWSClientConfigParser(wsClientConfig, config.underlying, env.classLoader).parse()
    val builder = new AhcConfigBuilder(clientConfig)

    val ahcBuilder = builder.configure()
    val ccts = new CacheCertificateTrustStrategy

    // An empty store means no server is trusted, so the request is expected to fail once the chain
    // has been captured.
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, null)

    val sslContextBuilder = new SSLContextBuilder

    sslContextBuilder.loadTrustMaterial(keyStore, ccts)
    val sslContext = sslContextBuilder.build()
    ahcBuilder.setSslEngineFactory(new JsseSslEngineFactory(sslContext))

    // A new client is built for each call and closed in andThen whether the request succeeds or
    // fails.
    val tmpAsyncHttpClient = new DefaultAsyncHttpClient(ahcBuilder.build)
    val tmpWS = new AhcWSClient(new StandaloneAhcWSClient(tmpAsyncHttpClient))
    logger.trace(s"About to call $url")

    // Success and failure both return the first certificate of the recorded chain, which is the
    // server's own certificate; if no handshake reached isTrusted, the chain is still null and the
    // returned Future fails.
    tmpWS.url(url).get().map { _ =>
      val cert = ccts.getLastChain.head
      logger.trace(s"Got cert $cert")
      cert
    }.recover {
      case _: Throwable =>
        val cert = ccts.getLastChain.head
        logger.trace(s"Got cert $cert")
        cert
    }.andThen { case _ => tmpWS.close() }
  }
}
