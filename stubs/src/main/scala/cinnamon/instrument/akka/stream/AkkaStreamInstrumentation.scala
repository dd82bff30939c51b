// Stand-in for the agent's side of the stream instrumentation: the hooks that the agent calls from
// inside Akka's materializer and interpreter, the metadata it attaches to logics and connections,
// and the instrumentation attached to a materializer.
package cinnamon.instrument.akka.stream

import akka.alias.stream.impl.fusing.GraphInterpreter.Connection
import akka.stream.stage.GraphStageLogic
import akka.stream.{ Attributes, ClosedShape, Graph, Materializer }
import java.util.{ Collections, WeakHashMap }
import org.reactivestreams.Publisher
import scala.jdk.CollectionConverters._

/** What each hook returns is handed to its matching later call. */
abstract class AkkaStreamInstrumentation {
  def materializeStarted(runnable: Graph[ClosedShape, _], initialAttributes: Attributes, islandNamePrefix: String): AnyRef
  def subMaterializeStarted(activeStage: GraphStageLogic, runnable: Graph[ClosedShape, _], initialAttributes: Attributes, islandNamePrefix: String): AnyRef
  def stageMaterialized(logic: GraphStageLogic, islandName: String, materializeContext: AnyRef): Unit
  def connectionMaterialized(connection: Connection): Unit
  def inputBoundaryMaterialized(logic: GraphStageLogic, islandName: String, publisher: Publisher[_], materializeContext: AnyRef): Unit
  def outputBoundaryMaterialized(logic: GraphStageLogic, islandName: String, publisher: Publisher[_], materializeContext: AnyRef): Unit
  def materializeCompleted(startedContext: AnyRef): Unit
  def elementPulled(connection: Connection): AnyRef
  def processPullStarted(connection: Connection, pulledContext: AnyRef): AnyRef
  def processPullCompleted(connection: Connection, startedContext: AnyRef): Unit
  def elementPushed(connection: Connection, element: AnyRef): AnyRef
  def processPushStarted(connection: Connection, element: AnyRef, pushedContext: AnyRef): AnyRef
  def processPushCompleted(connection: Connection, startedContext: AnyRef): Unit
  def elementGrabbed(connection: Connection, element: AnyRef, pushedContext: AnyRef): Unit
  def boundaryEventScheduled(logic: GraphStageLogic, event: AnyRef): AnyRef
  def boundaryEventStarted(logic: GraphStageLogic, event: AnyRef, scheduledContext: AnyRef): AnyRef
  def boundaryEventCompleted(logic: GraphStageLogic, event: AnyRef, startedContext: AnyRef): Unit
  def bufferEnqueued(element: AnyRef): AnyRef
  def bufferDequeued(element: AnyRef, enqueuedContext: AnyRef): Unit
  def connectionCompleted(connection: Connection): AnyRef
  def onUpstreamFinishStarted(connection: Connection, completedContext: AnyRef): AnyRef
  def onUpstreamFinishCompleted(connection: Connection, startedContext: AnyRef): Unit
  def stageFailed(logic: GraphStageLogic, ex: Throwable): Unit
  def connectionFailed(connection: Connection, ex: Throwable): AnyRef
  def onUpstreamFailureStarted(connection: Connection, ex: Throwable, failedContext: AnyRef): AnyRef
  def onUpstreamFailureCompleted(connection: Connection, ex: Throwable, startedContext: AnyRef): Unit
  def connectionCanceled(connection: Connection, cause: Throwable): AnyRef
  def onDownstreamFinishStarted(connection: Connection, cause: Throwable, canceledContext: AnyRef): AnyRef
  def onDownstreamFinishCompleted(connection: Connection, cause: Throwable, startedContext: AnyRef): Unit
  def stageFinalized(logic: GraphStageLogic): Unit
}

object AkkaStreamInstrumentation {
  val EMPTY_CONTEXT: AnyRef = new Object

  private val attached = new Metadata[Materializer]

  /** Attaches an instrumentation; a second one turns what is attached into an ensemble of them. */
  def attach(materializer: Materializer, instrumentation: AkkaStreamInstrumentation): Unit = attached.synchronized {
    attached.attachTo(materializer, attached.extractFrom(materializer) match {
      case null                         => instrumentation
      case ensemble: AkkaStreamEnsemble => new AkkaStreamEnsemble(ensemble.instrumentations :+ instrumentation)
      case first: AkkaStreamInstrumentation => new AkkaStreamEnsemble(List(first, instrumentation))
    })
  }

  /** What is attached to the materializer if it is of that class, or null. */
  def access[T](materializer: Materializer, clazz: Class[T]): T = attached.extractFrom(materializer) match {
    case found if clazz.isInstance(found) => clazz.cast(found)
    case _                                => null.asInstanceOf[T]
  }
}

/** Several instrumentations attached to one materializer. */
final class AkkaStreamEnsemble(val instrumentations: List[AkkaStreamInstrumentation]) {
  def getAll(clazz: Class[_]): java.util.List[AkkaStreamInstrumentation] =
    instrumentations.filter(clazz.isInstance).asJava
}

/**
 * Values attached to objects, held weakly. Logics and connections keep the identity equality of
 * Object, so they are told apart by identity.
 */
class Metadata[K <: AnyRef] {
  private val values = Collections.synchronizedMap(new WeakHashMap[K, AnyRef])

  def attachTo(key: K, value: AnyRef): Unit = values.put(key, value)
  def extractFrom(key: K): AnyRef = values.get(key)
}

final class StageMetadata extends Metadata[GraphStageLogic] {
  private val async = new Metadata[GraphStageLogic]

  /** Marks a logic whose operator pushes on asynchronously. */
  def markAsync(logic: GraphStageLogic): Unit = async.attachTo(logic, java.lang.Boolean.TRUE)
  def isAsync(logic: GraphStageLogic): Boolean = async.extractFrom(logic) ne null
}

final class ConnectionMetadata extends Metadata[Connection]
