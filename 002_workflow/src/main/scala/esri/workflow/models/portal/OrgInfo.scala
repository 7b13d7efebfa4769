package esri.workflow.models.portal

/**
 * The portal organization of a request and its user.
 */
case class OrgInfo(user: User)

/**
 * A portal user and the portal privileges it holds.
 */
case class User(username: String, privileges: Seq[String])

/**
 * A portal group.
 */
case class PortalGroup(id: String, name: String)
