/*
 * Tests graphs split into islands. The agent ends each island but the last with an
 * ActorOutputBoundary and starts each later one with a BatchingActorInputBoundary at stage 0. It
 * checks boundary metrics, substreams named after the operator that made them, and operators that
 * carry their own Instrumented attribute.
 */
package cinnamon.akka.stream

import akka.stream.Attributes
import akka.stream.agent.Operator
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IslandsTest extends AgentTesting {
  /**
   * Island 0 is in, up and the output boundary at stage 2; island 1 is the input boundary, down at
   * stage 1 and out at stage 2.
   */
  private val twoIslands = Seq(Seq(Operator.source("in"), Operator("up")), Seq(Operator("down"), Operator.sink("out")))

  @Test def boundaryMetricsPerBoundary(): Unit = withAgent("cinnamon.akka.stream.metrics.demand = on") { agent =>
    agent.materialize(graph(instrumented(name = "async", perBoundary = true)), twoIslands: _*).run(3)
    // Boundary metrics sit under the input boundary of island 1 and are named after the output
    // boundary of island 0.
    val boundary = "operator=1-0-BatchingActorInputBoundary/boundary=0-2-ActorOutputBoundary"
    assertEquals(3, metric(agent, s"$boundary:throughput"))
    assertEquals(3, metric(agent, s"$boundary:processing-time"))
    assertEquals(3, metric(agent, s"$boundary:demand"))
    assertEquals(3, metric(agent, s"$boundary:demand-processing-time"))
    assertEquals(3, metric(agent, "stream=async:throughput"))
    assertEquals(3, metric(agent, "operator=1-1-down:throughput"))
    // Six operators: the four given and the two boundaries.
    assertEquals(6, metric(agent, "stream=async:running-operators"))
  }

  @Test def boundariesOnlyWithPerBoundary(): Unit = withAgent() { agent =>
    agent.materialize(graph(instrumented(name = "async", perBoundary = true)), twoIslands: _*).run(3)
    agent.materialize(graph(instrumented(name = "plain")), twoIslands: _*).run(3)
    // Without demand on, a boundary records throughput and processing time with its max. Without
    // perBoundary, it records nothing.
    assertEquals(Set("throughput", "processing-time", "processing-time.max"), matching(agent, "stream=async/.*/boundary=.*").keySet.map(_.split(':').last))
    assertTrue(matching(agent, "stream=plain/.*/boundary=.*").isEmpty)
  }

  @Test def substreamsAreNamedAfterTheirParent(): Unit = withAgent() { agent =>
    val parent = agent.materialize(graph(instrumentedByNameAndInstance("parent")), pipeline)
    val sub = parent.substream("map", graph(Attributes.name("inner")), pipeline)
    sub.run(2)
    // The name is parent, then operator 0-1-map, then sub, then the substream's own name; by
    // instance, both instance names join.
    assertEquals(2, metric(agent, "stream=parent-0-1-map-sub-inner:throughput"))
    assertEquals(2, metric(agent, "stream=parent-flow-\\d+-0-1-map-sub-inner-flow-\\d+:throughput"))
    sub.finish()
    assertEquals(0, metric(agent, "stream=parent-0-1-map-sub-inner:running-streams"))

    val off = agent.materialize(graph(instrumented(name = "off", substreams = false)), pipeline)
    off.substream("map", graph(Attributes.none), pipeline).run(2)
    // With substreams off, the substream of off is not instrumented.
    assertTrue(matching(agent, "stream=off-.*").isEmpty)
  }

  @Test def partialInstrumentationByTheOperatorsOwnAttribute(): Unit = {
    val part = instrumentedWith(name = "part")
    val whole = instrumentedWith(name = "whole")
    val operators = Seq(Operator.source("in"), Operator("a", attributes = part.attributes()),
      Operator("b", attributes = part.attributes()), Operator("c", attributes = whole.attributes()), Operator.sink("out"))
    withAgent("cinnamon.akka.stream.partial = on") { agent =>
      agent.materialize(graph(whole.attributes()), operators).run(3)
      // With partial on, a and b report under part, and the rest (in, c and out) under whole.
      assertEquals(2, metric(agent, "stream=part:running-operators"))
      assertEquals(3, metric(agent, "stream=part:throughput"))
      assertEquals(3, metric(agent, "stream=part/operator=0-1-a:throughput"))
      assertEquals(3, metric(agent, "stream=whole:running-operators"))
      assertEquals(3, metric(agent, "stream=whole/operator=0-3-c:throughput"))
      assertEquals(3, metric(agent, "stream=whole:throughput"))
    }
    withAgent() { agent =>
      agent.materialize(graph(whole.attributes()), operators).run(3)
      // Without partial, all five operators report under whole.
      assertEquals(5, metric(agent, "stream=whole:running-operators"))
      assertTrue(matching(agent, "stream=part.*").isEmpty)
    }
  }
}
