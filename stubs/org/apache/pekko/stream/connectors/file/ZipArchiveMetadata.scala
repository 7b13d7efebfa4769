package org.apache.pekko.stream.connectors.file

/**
 * Stand-in for pekko-connectors-file's zip entry metadata (that library is not served here): the entry's name.
 */
final case class ZipArchiveMetadata(name: String)
