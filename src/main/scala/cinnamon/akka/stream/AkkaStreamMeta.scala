/*
 * Builds, from configuration, the identities and metric descriptors used to report on running
 * streams. Identities form a chain: the application identity groups a stream-level identity, the
 * actor system identity is rebuilt beneath that group, and streams, operators, connections and
 * boundaries each hang below the level before. Category, key and group names come from the
 * identity subtree, and descriptors come from the descriptor subtree. A stream's destroyable flag
 * is chosen when the stream is created and is copied down to every operator, connection and
 * boundary identity built from it.
 */
package cinnamon.akka.stream

import cinnamon.akka.AkkaMeta
import cinnamon.config.Configuration.getString
import cinnamon.config.Configuration.getConfig
import com.calvotor.cinnamon.meta.{Descriptor, Identity}
import com.typesafe.config.Config

import java.util.{Map => JMap}
import cinnamon.compat.CollectionConverters._

final class AkkaStreamMeta(config: Config, val akkaMeta: AkkaMeta) {

  /**
   * Later lookups are relative to this subtree, so "stream.category" below resolves to
   * cinnamon.akka.stream.meta.identity.stream.category.
   */
  val metaConfig = getConfig(config, "cinnamon.akka.stream.meta")
  val identityConfig = getConfig(metaConfig, "identity")
  val AkkaStreamName = getString(identityConfig, "akka-stream.name")

  /**
   * A group identity whose name comes from config, parented by the application identity, so all
   * stream data nests under one node per application.
   */
  val AkkaStreamIdentity = Identity.ofGroup(AkkaStreamName, akkaMeta.applicationIdentity)

  /**
   * Copies the system identity through its builder and sets the stream group as its parent, so
   * stream identities sit under the system rather than directly under the application.
   */
  val SystemIdentity = akkaMeta.systemIdentity.builder.withParent(AkkaStreamIdentity).build

  val descriptorConfig = getConfig(metaConfig, "descriptor")

  /**
   * Its vals are read from config when this object is first used, not when the enclosing class is
   * constructed.
   */
  object StreamIdentity {
    val StreamCategory = getString(identityConfig, "stream.category")
    val StreamKey = getString(identityConfig, "stream.key")

    def apply(name: String, destroyable: Boolean): Identity = {
      builder(name, destroyable).build
    }

    /**
     * Converts the Scala map to a Java map and delegates, so both tagged overloads build through
     * the same path.
     */
    def apply(name: String, destroyable: Boolean, tags: Map[String, String]): Identity = {
      apply(name, destroyable, tags.asJava)
    }

    def apply(name: String, destroyable: Boolean, tags: JMap[String, String]): Identity = {
      builder(name, destroyable).withTags(tags).build
    }

    /**
     * Sets the category, key, name, SystemIdentity parent and destroyable flag on every stream
     * identity, leaving callers free to add tags before building.
     */
    private def builder(name: String, destroyable: Boolean): Identity.Builder = {
      Identity.createFor(StreamCategory, StreamKey).withName(name).withParent(SystemIdentity).setDestroyable(destroyable)
    }
  }

  object OperatorIdentity {
    val OperatorCategory = getString(identityConfig, "operator.category")
    val OperatorKey = getString(identityConfig, "operator.key")

    /**
     * Copies the parent's flag: a stream built with destroyable true yields operators with
     * destroyable true.
     */
    def apply(name: String, streamIdentity: Identity): Identity =
      Identity.createFor(OperatorCategory, OperatorKey).withName(name)
        .withParent(streamIdentity).setDestroyable(streamIdentity.isDestroyable).build
  }

  object ConnectionIdentity {
    val ConnectionCategory = getString(identityConfig, "connection.category")
    val ConnectionKey = getString(identityConfig, "connection.key")

    /**
     * Parenting on the operator gives the chain stream, then operator, then connection.
     */
    def apply(name: String, operatorIdentity: Identity): Identity =
      Identity.createFor(ConnectionCategory, ConnectionKey).withName(name)
        .withParent(operatorIdentity).setDestroyable(operatorIdentity.isDestroyable).build
  }

  object BoundaryIdentity {
    val BoundaryCategory = getString(identityConfig, "boundary.category")
    val BoundaryKey = getString(identityConfig, "boundary.key")

    /**
     * Same shape as a connection identity, but with its own category and key, so the two stay
     * distinct under one operator.
     */
    def apply(name: String, operatorIdentity: Identity): Identity =
      Identity.createFor(BoundaryCategory, BoundaryKey).withName(name)
        .withParent(operatorIdentity).setDestroyable(operatorIdentity.isDestroyable).build
  }

  object StreamDescriptor {
    val RunningStreams = Descriptor.fromConfig(descriptorConfig, "stream.running-streams")
    val RunningOperators = Descriptor.fromConfig(descriptorConfig, "stream.running-operators")
    val Throughput = Descriptor.fromConfig(descriptorConfig, "stream.throughput")
    val FlowTime = Descriptor.fromConfig(descriptorConfig, "stream.flow-time")
    val FlowActiveTime = Descriptor.fromConfig(descriptorConfig, "stream.flow-active-time")
    val FlowEfficiency = Descriptor.fromConfig(descriptorConfig, "stream.flow-efficiency")
  }

  /**
   * Names such as Throughput repeat across these objects but read different config paths, so each
   * level is configured on its own.
   */
  object OperatorDescriptor {
    val RunningOperators = Descriptor.fromConfig(descriptorConfig, "operator.running-operators")
    val Throughput = Descriptor.fromConfig(descriptorConfig, "operator.throughput")
    val ProcessingTime = Descriptor.fromConfig(descriptorConfig, "operator.processing-time")
    val Latency = Descriptor.fromConfig(descriptorConfig, "operator.latency")
    val Demand = Descriptor.fromConfig(descriptorConfig, "operator.demand")
    val DemandProcessingTime = Descriptor.fromConfig(descriptorConfig, "operator.demand-processing-time")
    val DemandLatency = Descriptor.fromConfig(descriptorConfig, "operator.demand-latency")
    val FlowTime = Descriptor.fromConfig(descriptorConfig, "operator.flow-time")
    val OperatorFailure = Descriptor.fromConfig(descriptorConfig, "operator.operator-failure")
  }

  object ConnectionDescriptor {
    val Throughput = Descriptor.fromConfig(descriptorConfig, "connection.throughput")
    val ProcessingTime = Descriptor.fromConfig(descriptorConfig, "connection.processing-time")
    val Latency = Descriptor.fromConfig(descriptorConfig, "connection.latency")
    val Demand = Descriptor.fromConfig(descriptorConfig, "connection.demand")
    val DemandProcessingTime = Descriptor.fromConfig(descriptorConfig, "connection.demand-processing-time")
    val DemandLatency = Descriptor.fromConfig(descriptorConfig, "connection.demand-latency")
  }

  /**
   * This set is smaller than the others and has no latency entries.
   */
  object BoundaryDescriptor {
    val Throughput = Descriptor.fromConfig(descriptorConfig, "boundary.throughput")
    val ProcessingTime = Descriptor.fromConfig(descriptorConfig, "boundary.processing-time")
    val Demand = Descriptor.fromConfig(descriptorConfig, "boundary.demand")
    val DemandProcessingTime = Descriptor.fromConfig(descriptorConfig, "boundary.demand-processing-time")
  }
}
