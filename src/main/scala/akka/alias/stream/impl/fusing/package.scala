/*
 * Re-exports the GraphInterpreter object and selected ActorGraphInterpreter members from
 * akka.stream.impl.fusing so callers can reach them through this alias package.
 */
package akka.alias.stream
package impl

package object fusing {
  val GraphInterpreter = akka.stream.impl.fusing.GraphInterpreter

  object ActorGraphInterpreter {
    type RequestMore = akka.stream.impl.fusing.ActorGraphInterpreter.RequestMore
    val RequestMore = akka.stream.impl.fusing.ActorGraphInterpreter.RequestMore
    type BatchingActorInputBoundary = akka.stream.impl.fusing.ActorGraphInterpreter.BatchingActorInputBoundary
  }

}
