package org.apache.pekko.stream.connectors.file.scaladsl

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.connectors.file.ZipArchiveMetadata
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

import java.io.{File, FileInputStream}
import java.util.zip.ZipInputStream

/**
 * Stand-in for pekko-connectors-file's archive reader (that library is not served here), with java.util.zip:
 * one element per zip entry in archive order, each with a source of the entry's bytes.
 */
object Archive {
  def zipReader(file: File): Source[(ZipArchiveMetadata, Source[ByteString, NotUsed]), NotUsed] =
    Source.unfoldResource[(ZipArchiveMetadata, Source[ByteString, NotUsed]), ZipInputStream](
      () => new ZipInputStream(new FileInputStream(file)),
      zip => Option(zip.getNextEntry).map(entry => ZipArchiveMetadata(entry.getName) -> Source.single(ByteString(zip.readAllBytes()))),
      _.close())
}
