// Stand-in for the product's Akka metadata and event data.
package cinnamon.akka

import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.typesafe.config.Config

/** The identities of the application and of one actor system under it. */
final class AkkaMeta(config: Config, systemName: String, cinnamonMeta: CinnamonMeta) {
  val applicationIdentity: Identity = cinnamonMeta.applicationIdentity
  val systemIdentity: Identity =
    Identity.createFor("actor-systems", "actor-system").withName(systemName).withParent(applicationIdentity).build
}

/** What an event carries, as named values. */
final case class EventData(pairs: (String, Any)*)
