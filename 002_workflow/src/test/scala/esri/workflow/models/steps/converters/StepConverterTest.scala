package esri.workflow.models.steps.converters

import esri.workflow.WorkflowConstants.StepTypes
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram._
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities.SupportsDataQuality
import esri.workflow.test.TestApp
import esri.workflow.test.TestApp.{await, server}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.Application
import play.api.libs.json.{JsObject, JsValue, Json}

import java.nio.file.{Files, Path}
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.Future
import scala.jdk.CollectionConverters._

object StepConverterTest {
  var app: Application = _
  var services: String = _

  /**
   * Creates the parent folders first, since the names nest several folders deep.
   */
  private def write(dir: Path, name: String, json: JsValue): Unit = {
    Files.createDirectories(dir.resolve(name).getParent)
    Files.writeString(dir.resolve(name), Json.stringify(json))
  }

  @BeforeAll def start(): Unit = {
    val dir = Files.createTempDirectory("services")
    services = server(dir)
    val items = "portal/sharing/rest/content/items"
    write(dir, s"$items/fs1.json", Json.obj("id" -> "fs1", "title" -> "Parcels", "url" -> s"$services/fs/FeatureServer", "type" -> "Feature Service"))
    write(dir, "fs/FeatureServer.json", Json.obj("supportsDataQuality" -> true, "supportsCreateReplica" -> false))
    write(dir, s"$items/map1.json", Json.obj("id" -> "map1", "title" -> "City map", "type" -> "Web Map"))
    write(dir, s"$items/survey1.json", Json.obj("id" -> "survey1", "title" -> "Inspection", "type" -> "Form"))
    // A second portal root, other, so the survey test can reach an item on a portal of type Other.
    write(dir, "other/sharing/rest/content/items/survey2.json", Json.obj("id" -> "survey2", "title" -> "Elsewhere", "type" -> "Form"))
    write(dir, s"$items/project1.json", Json.obj("id" -> "project1", "title" -> "Project", "type" -> "Pro Project"))
    // The admin description of the Tools/Buffer service links it to portal item gpitem1; the Other
    // service below has none, and its tool name holds a space.
    write(dir, "gp/admin/services/Tools/Buffer.GPServer.json",
      Json.obj("serviceName" -> "Buffer", "portalProperties" -> Json.obj("portalItems" -> Json.arr(Json.obj("itemID" -> "gpitem1")))))
    write(dir, "gp/rest/services/Other/GPServer/Clip Points.json", Json.obj("name" -> "Clip"))
    app = TestApp("wmx.portalUrl" -> s"$services/portal")
  }

  @AfterAll def stop(): Unit = app.stop()
}

class StepConverterTest {
  import StepConverterTest._

  private implicit val ctx: RequestContext = RequestContext("token", "item", "2.3.0")
  private val factory = app.injector.instanceOf[StepConverterFactory]
  /**
   * Shared by every convert call in one test; JUnit gives each test a new instance and so an empty
   * map.
   */
  private val references = new ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]]()
  private val parcels = CentralizedDataReferencePortalItemInfo("fs1", Some(PortalType.Current), None)
  /**
   * ref1 supports data quality and ref2 has no capabilities, which decides which ids
   * DataQualityRules keeps.
   */
  private val spatial = Seq(FeatureServiceDataReference("ref1", "Parcels", success = true, Some(Seq(SupportsDataQuality)), parcels),
    FeatureServiceDataReference("ref2", "Roads", success = true, Some(Nil), parcels.copy(itemId = "fs2")))

  private def convert(actionType: String, args: JsObject): ConversionResult = {
    val step = Step("s1", "Step name", StepAction(actionType, Some(args)))
    await(factory.buildConverter(actionType).convertToCentralizedDataReference(step, references, spatial))
  }

  /**
   * Awaits every reference future and keeps only the Right ones, skipping references that failed.
   */
  private def made: Seq[AbstractCentralizedDataReference] = references.values.asScala.toSeq.map(await(_)).collect { case Right(r) => r }

  private def made(id: JsValue): AbstractCentralizedDataReference = made.find(_.id == id.as[String]).get

  /**
   * Walks the converted args key by key; a missing key throws from get.
   */
  private def arg(result: ConversionResult, path: String*): JsValue =
    path.foldLeft(result.convertedStep.action.args.get: JsValue)((json, key) => (json \ key).get)

  private def assignment(itemId: String) = Json.obj("assignmentMethod" -> "Spatial", "spatialData" -> Json.obj("assignedType" -> "User",
    "existingData" -> Json.obj("itemId" -> itemId, "tableAlias" -> "Parcels", "portalType" -> "Current", "layerId" -> "3", "linkId" -> "PIN")))

  @Test def advancedAssignmentReferencesItsFeatureService(): Unit = {
    val first = convert(StepTypes.AdvancedAssignment, assignment("fs1"))
    val table = arg(first, "spatialData", "featureLayerTableDefinition")
    // The string layerId "3" becomes the number 3, and dataRefId leads to a validated feature
    // service reference for fs1 named Parcels with data-quality support.
    assertEquals(Json.obj("dataRefId" -> (table \ "dataRefId").get, "layerId" -> 3, "linkId" -> "PIN"), table)
    assertEquals(FeatureServiceDataReference((table \ "dataRefId").as[String], "Parcels", success = true, Some(Seq(SupportsDataQuality)), parcels),
      made((table \ "dataRefId").get))
    // Converting the same item again gives the same dataRefId, so the existing reference is
    // reused.
    val second = convert(StepTypes.AdvancedAssignment, assignment("fs1"))
    assertEquals(table, arg(second, "spatialData", "featureLayerTableDefinition"))
    // An unknown item still converts, but its reference is not validated.
    val missing = convert(StepTypes.AdvancedAssignment, assignment("missing"))
    assertTrue(missing.success)
    assertFalse(made(arg(missing, "spatialData", "featureLayerTableDefinition", "dataRefId")).asInstanceOf[FeatureServiceDataReference].isValidated)
  }

  @Test def dataSourceArgsBecomeReferenceIds(): Unit = {
    // fs1 and fs2 map to ref1 and ref2 through spatial, matched on item id.
    val both = Json.obj("selectedSources" -> Json.arr("fs1", "fs2"))
    assertEquals(Json.arr("ref1", "ref2"), arg(convert(StepTypes.CreateVersion, both), "selectedSources"))
    // Only ref1 has SupportsDataQuality, so DataQualityRules keeps just it.
    assertEquals(Json.arr("ref1"), arg(convert(StepTypes.DataQualityRules, both), "selectedSources"))
    assertEquals(Json.toJson("ref2"), arg(convert(StepTypes.SetVersion, Json.obj("dataSource" -> "fs2")), "dataSource"))
    // With no sources given, ClaimVersion takes every spatial reference.
    assertEquals(Json.arr("ref1", "ref2"), arg(convert(StepTypes.ClaimVersion, Json.obj()), "selectedSources"))
    // With an Arcade source, selectedSources is dropped from the args and the step counts as not
    // modified.
    val arcade = convert(StepTypes.ReconcileAndPost, Json.obj("selectedSources" -> Json.arr("fs1"), "arcadeSource" -> "$job.source"))
    assertEquals(Json.obj("arcadeSource" -> "$job.source"), arcade.convertedStep.action.args.get)
    assertFalse(arcade.stepModified)
    // deepMerge replaces the array with fs9, which no spatial reference holds, and CreateReplica
    // gets no args; both fail and keep their args as they were.
    Seq(StepTypes.ClaimVersion -> both.deepMerge(Json.obj("selectedSources" -> Json.arr("fs9"))), StepTypes.CreateReplica -> Json.obj())
      .foreach { case (actionType, args) =>
        val failed = convert(actionType, args)
        assertFalse(failed.success, actionType)
        assertEquals(Some(args), failed.convertedStep.action.args)
      }
  }

  @Test def defineLocationReferencesItsWebMapAndMap(): Unit = {
    // The id query parameter picks item map1, whose title names a validated web map reference; the
    // step's name names the Pro map reference.
    val result = convert(StepTypes.DefineLocation, Json.obj("url" -> s"$services/portal/home/item.html?id=map1", "name" -> "Main map"))
    assertEquals(WebMapDataReference(arg(result, "webMapRefId").as[String], "City map", validated = true,
      CentralizedDataReferencePortalItemInfo("map1", Some(PortalType.Current), None)), made(arg(result, "webMapRefId")))
    assertEquals(ProMapItemDataReference(arg(result, "proMapRefId").as[String], "Main map"), made(arg(result, "proMapRefId")))
  }

  @Test def executeGPReferencesItsServiceItemOrUrl(): Unit = {
    // Through the service's admin file the reference gets portal item gpitem1 and no URL, and the
    // tool name is Buffer.
    val fromItem = convert(StepTypes.GPService, Json.obj("geoprocessingServiceUrl" -> s"$services/gp/rest/services/Tools/Buffer/GPServer/Buffer", "isSecure" -> true))
    assertEquals(Json.toJson("Buffer"), arg(fromItem, "toolName"))
    assertEquals(GeoprocessingServiceDataReference(arg(fromItem, "gpRefId").as[String], "Buffer", isValidated = true, None,
      Some(CentralizedDataReferencePortalItemInfo("gpitem1", Some(PortalType.Current), None)), Some(true)), made(arg(fromItem, "gpRefId")))
    // Without a portal item, the reference keeps the GPServer root URL and takes its title Clip
    // from the service file, while the tool name Clip Points is the decoded last URL segment.
    val standalone = convert(StepTypes.GPService, Json.obj("geoprocessingServiceUrl" -> s"$services/gp/rest/services/Other/GPServer/Clip%20Points", "isSecure" -> false))
    assertEquals(Json.toJson("Clip Points"), arg(standalone, "toolName"))
    assertEquals(GeoprocessingServiceDataReference(arg(standalone, "gpRefId").as[String], "Clip", isValidated = true,
      Some(s"$services/gp/rest/services/Other/GPServer"), None, Some(false)), made(arg(standalone, "gpRefId")))
  }

  @Test def executeProGPReferencesItsSystemToolbox(): Unit = {
    // A system toolbox becomes a reference named by its toolbox, and otherToolbox is set to false.
    val result = convert(StepTypes.ProGPTool, Json.obj("toolboxType" -> "System", "toolName" -> "Buffer", "toolbox" -> "Analysis"))
    assertEquals(ProSystemToolboxItemDataReference(arg(result, "systemToolboxRefId").as[String], "Analysis"), made(arg(result, "systemToolboxRefId")))
    assertEquals(Json.toJson(false), arg(result, "otherToolbox"))
  }

  @Test def proMappingReferencesItsProjectItemsAndCommands(): Unit = {
    val result = convert(StepTypes.ProMappingAndTask, Json.obj(
      "projectInfo" -> Json.obj("type" -> "Portal", "itemId" -> "project1", "itemAlias" -> "Plan", "portalType" -> "Current"),
      "openProItems" -> Json.arr(Json.obj("name" -> "Map1", "itemType" -> "Map"), Json.obj("name" -> "$job.layout", "itemType" -> "Layout", "isNameArcade" -> true)),
      "proCommands" -> Json.arr("zoom_to_job_extent")))
    assertEquals(ProProjectDataReference(arg(result, "projectInfo", "cdrId").as[String], "Plan", isValid = true,
      CentralizedDataReferencePortalItemInfo("project1", Some(PortalType.Current), None)), made(arg(result, "projectInfo", "cdrId")))
    // Plain item names become map references; an Arcade name is kept under arcadeName without its
    // isNameArcade flag; each Pro command becomes an id whose reference repeats the command as
    // both names.
    val items = arg(result, "openProItems").as[Seq[JsObject]]
    assertEquals(ProMapItemDataReference((items.head \ "cdrId").as[String], "Map1"), made((items.head \ "cdrId").get))
    assertEquals(Json.obj("name" -> "$job.layout", "itemType" -> "Layout"), (items(1) \ "arcadeName").get)
    val command = arg(result, "proCommands").as[Seq[JsValue]].head
    assertEquals(ProCommandDataReference(command.as[String], "zoom_to_job_extent", "zoom_to_job_extent"), made(command))
  }

  @Test def surveyReferencesItsForm(): Unit = {
    def survey(id: String) = convert(StepTypes.Survey, Json.obj("surveyId" -> id, "name" -> id, "portalType" -> "Current"))
    val form = survey("survey1")
    // survey1 is a Form and gives a valid reference; map1, a Web Map, gives an invalid one;
    // survey2 is found through the Other portal's URL.
    assertTrue(made(arg(form, "surveyRefId")).asInstanceOf[SurveyDataReference].isValid)
    assertFalse(made(arg(survey("map1"), "surveyRefId")).asInstanceOf[SurveyDataReference].isValid)
    val other = convert(StepTypes.Survey, Json.obj("surveyId" -> "survey2", "name" -> "survey2", "portalType" -> "Other", "portalUrl" -> s"$services/other"))
    assertTrue(made(arg(other, "surveyRefId")).asInstanceOf[SurveyDataReference].isValid)
  }

  @Test def otherStepsStayAsTheyAreAndUnknownOnesAreRejected(): Unit = {
    val manual = convert(StepTypes.Manual, Json.obj("instructions" -> "Check"))
    assertEquals(ConversionResult(success = true, Step("s1", "Step name", StepAction(StepTypes.Manual, Some(Json.obj("instructions" -> "Check")))),
      stepModified = false), manual)
    // An unknown action type throws from buildConverter itself, before any conversion.
    assertThrows(classOf[InvalidArgumentException], () => factory.buildConverter("Teleport"))
  }
}
