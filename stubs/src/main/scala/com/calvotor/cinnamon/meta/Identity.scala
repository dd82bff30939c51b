// Stand-in for the product's metadata: identities that metrics are kept under, metric descriptors
// and the application's identity.
package com.calvotor.cinnamon.meta

import com.typesafe.config.Config
import scala.jdk.CollectionConverters._

/** A level in the tree of monitored things; equal identities name the same thing. */
final case class Identity(category: String, key: String, name: String, parent: Identity, tags: Map[String, String], isDestroyable: Boolean) {
  def builder: Identity.Builder = new Identity.Builder(this)

  /** The levels from the root down, each `key=name` (a group by its name alone), tags in braces. */
  def path: String = {
    val level = (if (key eq null) name else s"$key=$name") +
      (if (tags.isEmpty) "" else tags.toSeq.sorted.map { case (k, v) => s"$k=$v" }.mkString("{", ",", "}"))
    if (parent eq null) level else s"${parent.path}/$level"
  }
}

object Identity {
  def createFor(category: String, key: String): Builder =
    new Builder(Identity(category, key, null, null, Map.empty, isDestroyable = false))

  def ofGroup(name: String, parent: Identity): Identity =
    Identity(null, null, name, parent, Map.empty, isDestroyable = false)

  final class Builder(identity: Identity) {
    def withName(name: String): Builder = new Builder(identity.copy(name = name))
    def withParent(parent: Identity): Builder = new Builder(identity.copy(parent = parent))
    def setDestroyable(destroyable: Boolean): Builder = new Builder(identity.copy(isDestroyable = destroyable))
    def withTags(tags: java.util.Map[String, String]): Builder = new Builder(identity.copy(tags = tags.asScala.toMap))
    def build: Identity = identity
  }
}

/** A metric's key within its identity. */
final case class Descriptor(key: String)

object Descriptor {
  def fromConfig(config: Config, path: String): Descriptor = Descriptor(config.getString(path))
}

/** The application being monitored, named by `cinnamon.application`. */
final class CinnamonMeta(val applicationIdentity: Identity)

object CinnamonMeta {
  def fromConfig(config: Config): CinnamonMeta = {
    val name = if (config.hasPath("cinnamon.application")) config.getString("cinnamon.application") else "application"
    new CinnamonMeta(Identity.ofGroup(name, null))
  }
}
