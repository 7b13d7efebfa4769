/*
 * A Guice module that supplies crypto helpers and geometry operators. Crypto objects come from the
 * shared CryptoToolkit instance, selected by the two strings shown. Geometry operators are their
 * local() instances. There is no scope annotation, so Guice calls each method again on every
 * injection.
 */
package esri.workflow.utils.inject

import com.esri.core.geometry._
import com.esri.secure.crypto.{CryptoToolkit, HashCrypto, SymmetricCrypto}
import com.google.inject.{AbstractModule, Provides}

class ArcGISProviders extends AbstractModule {

  @Provides
  def provideSymmetricCrypto(): SymmetricCrypto = {
    val cryptoToolkit = CryptoToolkit.getInstance()
    cryptoToolkit.getSymmetricCrypto("sym-gcm", "1")
  }

  @Provides
  def provideHashCrypto(): HashCrypto = {
    CryptoToolkit.getInstance().getHashCrypto("msg-hash", "1")
  }

  @Provides
  def provideOperatorBuffer(): OperatorBuffer = OperatorBuffer.local()

  @Provides
  def provideOperatorGeneralize(): OperatorGeneralize = OperatorGeneralize.local()

  @Provides
  def provideOperatorProject(): OperatorProject = OperatorProject.local()

  @Provides
  def provideOperatorImportFromGeoJson(): OperatorImportFromGeoJson = OperatorImportFromGeoJson.local()

  @Provides
  def provideOperatorCentroid2D(): OperatorCentroid2D = OperatorCentroid2D.local()

}
