/*
 * Materializes small graphs through the agent from AgentTesting and checks the backend's metric
 * names and counts. It covers stream, operator and connection metrics, sampling, finishing
 * streams, and finding the instrumentation on a materializer. Operators are named
 * island-stage-name, so the map in pipeline is 0-1-map, and braces in a stream name hold its tags.
 */
package cinnamon.akka.stream

import akka.stream.{ Attributes, Materializer, SystemMaterializer }
import akka.stream.agent.{ Operator, StreamAgent }
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InstrumentationTest extends AgentTesting {

  @Test def streamMetricsByNameInstanceOrBoth(): Unit = withAgent("""cinnamon.akka.streams {
      "name:grouped" { report-by = instance, tags { team = a } }
    }""") { agent =>
    // One stream of three operators gives running-operators 3, and four elements give throughput
    // 4.
    agent.materialize(graph(instrumented(name = "named", tags = Map("k" -> "v"))), pipeline).run(4)
    assertEquals(1, metric(agent, "stream=named\\{k=v\\}:running-streams"))
    assertEquals(3, metric(agent, "stream=named\\{k=v\\}:running-operators"))
    assertEquals(4, metric(agent, "stream=named\\{k=v\\}:throughput"))

    // Reported by instance, the stream takes the agent's prefix without its trailing dash, flow-N.
    agent.materialize(graph(instrumentedByInstance()), pipeline).run(2)
    assertEquals(2, metric(agent, "stream=flow-\\d+:throughput"))
    // Selected by the config group, which reports by instance and adds team=a.
    agent.materialize(graph(Attributes.name("grouped")), pipeline).run(3)
    assertEquals(3, metric(agent, "stream=grouped-flow-\\d+\\{team=a\\}:throughput"))

    agent.materialize(graph(instrumentedByNameAndInstance("both")), pipeline).run(5)
    assertEquals(5, metric(agent, "stream=both:throughput"))
    // The operator metric is checked under the instance name, flow prefix included.
    assertEquals(5, metric(agent, "stream=both-flow-\\d+/operator=0-1-map:throughput"))
  }

  @Test def operatorMetricsWithDemandLatencyAndFailure(): Unit = withAgent("""
      cinnamon.akka.stream.metrics { demand = on, latency = on }""") { agent =>
    val operators = Seq(Operator.source("in"), Operator("map", attributes = Attributes.name("inner")), Operator.sink("out"))
    val stream = agent.materialize(graph(Attributes.name("g") and instrumented(name = "ops")), operators)
    stream.run(4)
    // The graph name g, the operator's own name and its extra name attribute chain into
    // 0-1-g-map-inner.
    val map = "stream=ops/operator=0-1-g-map-inner"
    assertEquals(Map(s"$map:throughput" -> 4, s"$map:processing-time" -> 4, s"$map:latency" -> 4, s"$map:demand" -> 4,
      s"$map:demand-processing-time" -> 4, s"$map:demand-latency" -> 3, s"$map:running-operators" -> 1, s"$map:operator-failure" -> 0),
      matching(agent, s"$map:[a-z-]+").map { case (name, value) => name.substring(name.indexOf("stream=")) -> value })
    // The source only answers pulls, so it has demand but never receives a push to count as
    // throughput.
    assertEquals(4, metric(agent, "operator=0-0-g-in:demand"))
    assertTrue(matching(agent, "operator=0-0-g-in:throughput").isEmpty)

    // fail reports a stage failure on map's logic, moving operator-failure from 0 to 1.
    stream.fail("map", new IllegalStateException("boom"))
    assertEquals(1, metric(agent, s"$map:operator-failure"))
  }

  @Test def samplingLimitsTheSamplesAndCountsTheRest(): Unit = withAgent("""
      cinnamon.akka.stream.metrics.sampling { limit = 1, period = 1s }""") { agent =>
    val stream = agent.materialize(graph(instrumented(name = "sampled")), pipeline)
    stream.run(3)
    // With one sample per second, run(3) records just one of the three elements.
    assertEquals(1, metric(agent, "operator=0-1-map:throughput"))
    Thread.sleep(1100)
    stream.run(1)
    // After the period, the next sample also counts the two skipped elements: 1 + 2 + 1 = 4.
    // Processing time holds only the two samples.
    assertEquals(4, metric(agent, "operator=0-1-map:throughput"))
    assertEquals(2, metric(agent, "operator=0-1-map:processing-time"))
  }

  @Test def connectionMetricsPerConnection(): Unit = withAgent() { agent =>
    agent.materialize(graph(instrumented(name = "connected", perConnection = true)), pipeline).run(3)
    // Connection metrics sit under the receiving operator and are named after the upstream one.
    assertEquals(3, metric(agent, "operator=0-1-map/connection=0-0-in:throughput"))
    assertEquals(3, metric(agent, "operator=0-2-out/connection=0-1-map:processing-time"))
    assertEquals(3, metric(agent, "operator=0-2-out:throughput"))
    assertEquals(3, metric(agent, "stream=connected:throughput"))
  }

  @Test def finishingEndsTheStreamAndByNameInstrumentsAreShared(): Unit = withAgent() { agent =>
    val first = agent.materialize(graph(instrumentedByNameAndInstance("life")), pipeline)
    val second = agent.materialize(graph(instrumentedByNameAndInstance("life")), pipeline)
    first.run(2)
    second.run(3)
    // Both streams share the by-name instruments, with 2 running and 2 + 3 = 5 elements, while
    // each has its own by-instance ones.
    assertEquals(2, metric(agent, "stream=life:running-streams"))
    assertEquals(5, metric(agent, "stream=life:throughput"))
    assertEquals(2, matching(agent, "stream=life-flow-\\d+:running-streams").size)

    first.finish()
    // finish finalizes every logic of first, so the three operators left are second's.
    assertEquals(1, metric(agent, "stream=life:running-streams"))
    assertEquals(3, metric(agent, "stream=life:running-operators"))
    assertEquals(1, matching(agent, "stream=life-flow-\\d+:running-streams").size)
    second.finish()
    assertEquals(0, metric(agent, "stream=life:running-streams"))
    assertEquals(0, metric(agent, "stream=life/operator=0-1-map:running-operators"))
    // By-name throughput keeps its total after both finish, while the by-instance metrics are
    // removed.
    assertEquals(5, metric(agent, "stream=life:throughput"))
    assertTrue(matching(agent, "stream=life-flow-\\d+.*").isEmpty)
  }

  @Test def getFromFindsTheInstrumentationsAttachedToAMaterializer(): Unit = withAgent() { agent =>
    val materializer = SystemMaterializer(agent.system).materializer
    assertSame(agent.instrumentation, CinnamonAkkaStreamInstrumentation.getFrom(materializer))
    // A second agent attaches its instrumentation to the same system materializer, after the
    // first.
    val second = new StreamAgent(agent.system)
    assertEquals(List(agent.instrumentation, second.instrumentation), CinnamonAkkaStreamInstrumentation.getAllFrom(materializer).toList)
    assertSame(agent.instrumentation, CinnamonAkkaStreamInstrumentation.getFrom(materializer))
    // A new materializer has no instrumentation attached.
    assertNull(CinnamonAkkaStreamInstrumentation.getFrom(Materializer(agent.system)))
  }
}
