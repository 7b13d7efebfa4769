/*
 * Finds the workflow server URL by asking the private Portal URL's `servers` endpoint for its
 * federated servers. It authenticates with the portal secret as `serverKey` and a bearer token. It
 * returns the URL of the first server whose function list names ServerFunctionName, or None when
 * no server matches.
 */
package esri.workflow.enterprise.models.portal

import esri.workflow.WorkflowConstants.PortalValues.ServerFunctionName
import esri.workflow.WorkflowConstants.Security.xEsriAuthHeader
import esri.workflow.models.portal.{PortalUrlProvider, WorkflowServerUrlProvider}
import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.{Inject, Singleton}
import play.api.Logger
import play.api.libs.json.JsObject

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class EnterpriseWorkflowServerUrlProvider @Inject()(ws: ArcGISClient, portalUrlProvider: PortalUrlProvider,
                                                    override implicit val ec: ExecutionContext)
  extends WorkflowServerUrlProvider()(ec) {
  private implicit val logger: Logger = Logger(this.getClass)

  import esri.workflow.utils.JsonHelpers._

  override def getWorkflowServerUrlInternal(token: String, portalSecret: String): Future[Option[String]] = portalUrlProvider.getPrivatePortalUrl.flatMap { portalUrl =>
    // ws.url returns a Future of the request client, so it is mapped for logging and then
    // flatMapped into the request itself.
    ws.url(s"$portalUrl/sharing/rest/portals/self/servers").map { client =>
      logger.debug(s"About to get servers from ${client.url}")
      client
    }.flatMap {
      _.withQueryStringParameters("f" -> "json")
        .addHttpHeaders("serverKey" -> portalSecret, xEsriAuthHeader -> s"Bearer $token").get()
        .map { results =>
          val json = results.getCheckedJson

          // A missing or non-array `servers` field is treated as an empty list, which makes the
          // final result None.
          val allServers = (json \ "servers").asOpt[Array[JsObject]].map(_.toList).getOrElse(Seq.empty)

          val workflowServerUrl = allServers.find { server =>
            // serverFunction is a comma-separated string split without trimming, so "A,B" becomes
            // Seq("A","B") and "A, B" gives " B". Only exact element matches count.
            val serverFunction = (server \ "serverFunction").asOpt[String]
              .map(_.split(',').toSeq).getOrElse(Seq.empty)

            serverFunction.contains(ServerFunctionName)
          }.flatMap(s => (s \ "url").asOpt[String])

          logger.trace(s"Workflow server is $workflowServerUrl")

          workflowServerUrl
        }
    }
  }
}
