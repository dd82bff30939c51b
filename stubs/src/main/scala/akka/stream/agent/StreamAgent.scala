// Stand-in for the agent that weaves Akka's materializer and interpreter: for one actor system it
// creates the instrumentation, materializes a graph given with its operators into real logics,
// connections and boundaries, and runs elements through the hooks in the interpreter's order.
// It does not run the graph's own operators: the operators given stand for them.
package akka.stream.agent

import akka.actor.ActorSystem
import akka.stream.{ Attributes, ClosedShape, Graph, SystemMaterializer }
import akka.stream.impl.PhasedFusingActorMaterializer
import akka.stream.impl.fusing.ActorGraphInterpreter.{ ActorOutputBoundary, BatchingActorInputBoundary, RequestMore }
import akka.stream.impl.fusing.GraphInterpreter.Connection
import akka.stream.impl.fusing.GraphInterpreterShell
import akka.stream.stage.GraphStageLogic
import cinnamon.akka.stream.CinnamonAkkaStreamInstrumentation
import cinnamon.instrument.akka.stream.{ AkkaStreamInstrumentation, ConnectionMetadata, StageMetadata }
import java.util.concurrent.atomic.AtomicInteger
import scala.collection.mutable

/**
 * An operator of a linear graph: a source has no inlet, a sink no outlet. An async operator is
 * marked so in the stage metadata; a buffer enqueues and dequeues each element it passes on.
 */
final case class Operator(name: String, inCount: Int = 1, outCount: Int = 1, attributes: Attributes = Attributes.none,
  async: Boolean = false, buffer: Boolean = false)

object Operator {
  def source(name: String): Operator = Operator(name, inCount = 0)
  def sink(name: String): Operator = Operator(name, outCount = 0)
}

final class StreamAgent(val system: ActorSystem) {
  private val stageMetadata = new StageMetadata
  private val connectionMetadata = new ConnectionMetadata
  val instrumentation: CinnamonAkkaStreamInstrumentation =
    CinnamonAkkaStreamInstrumentation.create(system, stageMetadata, connectionMetadata)
  private val materializer = SystemMaterializer(system).materializer.asInstanceOf[PhasedFusingActorMaterializer]
  AkkaStreamInstrumentation.attach(materializer, instrumentation)

  /** The events that the interpreters have yet to process, in order. */
  private val events = mutable.Queue.empty[() => Unit]

  /** Materializes a graph whose operators, in order from source to sink, are split into islands. */
  def materialize(graph: Graph[ClosedShape, _], islands: Seq[Operator]*): RunningStream =
    new RunningStream(graph, islands, instrumentation.materializeStarted(graph, materializer.defaultAttributes, _))

  private final class OperatorLogic(val operator: Operator) extends GraphStageLogic(operator.inCount, operator.outCount)

  final class RunningStream private[StreamAgent] (graph: Graph[ClosedShape, _], islands: Seq[Seq[Operator]], started: String => AnyRef) {
    private val graphAttributes = materializer.defaultAttributes and graph.traversalBuilder.attributes
    private val shell = new GraphInterpreterShell(null, null, graphAttributes, materializer)
    private val logics = mutable.ArrayBuffer.empty[GraphStageLogic]
    private var emitted = 0
    private var wanted = 0
    private var received = 0

    locally {
      val prefix = s"flow-${StreamAgent.flows.incrementAndGet()}-"
      val context = started(prefix)
      var output: ActorOutputBoundary = null
      for ((operators, i) <- islands.zipWithIndex) {
        val islandName = s"$prefix$i"
        val island = mutable.ArrayBuffer.empty[GraphStageLogic]
        if (output ne null) {
          island += new BatchingActorInputBoundary(1, shell, output.publisher, islandName)
          island.last.stageId = 0
          instrumentation.inputBoundaryMaterialized(island.last, islandName, output.publisher, context)
        }
        for (operator <- operators) {
          val logic = new OperatorLogic(operator)
          logic.stageId = island.size
          logic.attributes = graphAttributes and Attributes.name(operator.name) and operator.attributes
          if (operator.async) stageMetadata.markAsync(logic)
          instrumentation.stageMaterialized(logic, islandName, context)
          island += logic
        }
        if (i < islands.size - 1) {
          output = new ActorOutputBoundary(shell, islandName)
          output.stageId = island.size
          instrumentation.outputBoundaryMaterialized(output, islandName, output.publisher, context)
          island += output
        }
        for (j <- 1 until island.size) {
          val (upstream, downstream) = (island(j - 1), island(j))
          val connection = new Connection(logics.size + j - 1, downstream, upstream, null, null)
          upstream.portToConn(upstream.inCount) = connection
          downstream.portToConn(0) = connection
          instrumentation.connectionMaterialized(connection)
        }
        logics ++= island
      }
      instrumentation.materializeCompleted(context)
    }

    /** Runs elements from the source until the sink has received as many. */
    def run(elements: Int): Unit = {
      wanted = elements
      received = 0
      pull(upstream(logics.last))
      while (events.nonEmpty) events.dequeue()()
    }

    def fail(operator: String, cause: Throwable): Unit = instrumentation.stageFailed(logic(operator), cause)

    /** Materializes a substream from a running operator. */
    def substream(operator: String, graph: Graph[ClosedShape, _], islands: Seq[Operator]*): RunningStream =
      new RunningStream(graph, islands, instrumentation.subMaterializeStarted(logic(operator), graph, materializer.defaultAttributes, _))

    def finish(): Unit = logics.foreach(instrumentation.stageFinalized)

    /** The logic of the operator of that name. */
    def logic(operator: String): GraphStageLogic =
      logics.collectFirst { case logic: OperatorLogic if logic.operator.name == operator => logic }.get

    private def upstream(logic: GraphStageLogic): Connection = logic.portToConn(0)
    private def downstream(logic: GraphStageLogic): Connection = logic.portToConn(logic.inCount)
    private def neighbour(logic: GraphStageLogic, offset: Int): GraphStageLogic = logics(logics.indexOf(logic) + offset)

    private def pull(connection: Connection): Unit = {
      val pulled = instrumentation.elementPulled(connection)
      events += { () =>
        val started = instrumentation.processPullStarted(connection, pulled)
        onPull(connection.outOwner)
        instrumentation.processPullCompleted(connection, started)
      }
    }

    private def push(connection: Connection, element: AnyRef): Unit = {
      val pushed = instrumentation.elementPushed(connection, element)
      events += { () =>
        val started = instrumentation.processPushStarted(connection, element, pushed)
        onPush(connection.inOwner, element)
        instrumentation.processPushCompleted(connection, started)
      }
    }

    /** An event sent to a boundary of another island, as its actor would receive it. */
    private def send(logic: GraphStageLogic, event: AnyRef)(handle: => Unit): Unit = {
      val scheduled = instrumentation.boundaryEventScheduled(logic, event)
      events += { () =>
        val started = instrumentation.boundaryEventStarted(logic, event, scheduled)
        handle
        instrumentation.boundaryEventCompleted(logic, event, started)
      }
    }

    private def onPull(logic: GraphStageLogic): Unit = logic match {
      case input: BatchingActorInputBoundary =>
        val output = neighbour(input, -1).asInstanceOf[ActorOutputBoundary]
        send(output, RequestMore(output, 1))(pull(upstream(output)))
      case source if source.inCount == 0 =>
        emitted += 1
        push(downstream(source), Int.box(emitted))
      case _ => pull(upstream(logic))
    }

    private def onPush(logic: GraphStageLogic, element: AnyRef): Unit = logic match {
      case output: ActorOutputBoundary =>
        val input = neighbour(output, 1).asInstanceOf[BatchingActorInputBoundary]
        send(input, input.OnNext(shell, element))(push(downstream(input), element))
      case sink if sink.outCount == 0 =>
        received += 1
        if (received < wanted) pull(upstream(sink))
      case buffer: OperatorLogic if buffer.operator.buffer =>
        instrumentation.bufferDequeued(element, instrumentation.bufferEnqueued(element))
        push(downstream(buffer), element)
      case _ => push(downstream(logic), element)
    }
  }
}

object StreamAgent {
  private val flows = new AtomicInteger
}
