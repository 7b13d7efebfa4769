package esri.workflow.utils

/**
 * Step args that name the data sources they work on: the selected sources, or an arcade expression instead.
 */
trait DataSourceArgs[T] {
  def selectedSources: Option[Seq[String]]

  def arcadeSource: Option[String]

  def withSelectedSources(sources: Option[Seq[String]]): T
}
