package com.esri.core.geometry

/**
 * Stand-ins for the geometry library's operators, which no package served here provides in the form the code
 * calls (a public projection operator among them). Only `local()`, the one member any line calls, is here.
 */
class OperatorBuffer private ()

object OperatorBuffer {
  def local(): OperatorBuffer = new OperatorBuffer
}

class OperatorGeneralize private ()

object OperatorGeneralize {
  def local(): OperatorGeneralize = new OperatorGeneralize
}

class OperatorProject private ()

object OperatorProject {
  def local(): OperatorProject = new OperatorProject
}

class OperatorImportFromGeoJson private ()

object OperatorImportFromGeoJson {
  def local(): OperatorImportFromGeoJson = new OperatorImportFromGeoJson
}

class OperatorCentroid2D private ()

object OperatorCentroid2D {
  def local(): OperatorCentroid2D = new OperatorCentroid2D
}
