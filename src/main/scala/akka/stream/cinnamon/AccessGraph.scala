package akka.stream.cinnamon

import akka.stream._

/**
 * INTERNAL API
 */
object AccessGraph {

  /**
   * INTERNAL API
   * Allows access to the `private[stream]` `traversalBuilder`.
   */
  def builderAttributes(graph: Graph[_, _]): Attributes =
    // This object sits in package akka.stream, which is what lets it read the private[stream]
    // traversal builder.
    graph.traversalBuilder.attributes

}
