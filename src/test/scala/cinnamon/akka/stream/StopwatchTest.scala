/*
 * Tests metrics that need Stopwatches: flow time across a buffer and an island boundary, the
 * warning when Stopwatches are off, and async processing time, which an async operator records
 * until it pushes the element on. With Stopwatches enabled, the stream instrumentation uses the
 * actor instrumentation's timekeeper; without them there is no actor instrumentation.
 */
package cinnamon.akka.stream

import akka.stream.agent.Operator
import akka.stream.cinnamon.AccessGraphStageLogic
import cinnamon.akka.CinnamonActorInstrumentation
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes._
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StopwatchTest extends AgentTesting {
  /**
   * Prefix for configs that enable Stopwatches; the newline lets more keys follow.
   */
  private val stopwatches = "cinnamon.stopwatch.enabled = on\n"

  @Test def flowTimeKeepsItsTimerAcrossABufferAndABoundary(): Unit =
    // Each sampler samples 4 events: an element that lost its timer would need a second one.
    withAgent(stopwatches + "cinnamon.akka.stream.metrics.sampling { limit = 4, period = 1h }") { agent =>
      assertSame(CinnamonActorInstrumentation.getFrom(agent.system).timekeeper, agent.instrumentation.timekeeper)
      // Island 0 holds in, the buffer queue and the output boundary at stage 2; island 1 holds the
      // input boundary, map and out.
      val operators = Seq(Seq(Operator.source("in"), Operator("queue", buffer = true)), Seq(Operator("map"), Operator.sink("out")))
      agent.materialize(graph(instrumented(name = "flows", perFlow = true)), operators: _*).run(4)
      assertEquals(4, metric(agent, "stream=flows:flow-time"))
      assertEquals(4, metric(agent, "stream=flows:flow-active-time"))
      assertEquals(4, metric(agent, "stream=flows:flow-efficiency"))
      val efficiency = metric(agent, "stream=flows:flow-efficiency.max")
      assertTrue(efficiency > 0 && efficiency <= 100, efficiency.toString)
      // Flow time is recorded where the element leaves the graph, at out; map and the boundary
      // record none.
      assertEquals(4, metric(agent, "operator=1-2-out:flow-time"))
      assertEquals(0, metric(agent, "operator=1-1-map:flow-time"))
      assertEquals(0, metric(agent, "operator=0-2-ActorOutputBoundary:flow-time"))
    }

  /**
   * awaitWarnings waits a second so that asynchronously logged warnings arrive.
   */
  @Test def withoutStopwatchesOneWarningAndNoFlowTime(): Unit = withAgent() { agent =>
    assertNull(CinnamonActorInstrumentation.getFrom(agent.system))
    val warned = warnings(agent)
    agent.materialize(graph(instrumented(name = "flows", perFlow = true)), pipeline).run(2)
    agent.materialize(graph(instrumented(name = "more", perFlow = true)), pipeline).run(2)
    // Only the first stream asking for flow time warns. The second one stays silent but still gets
    // its other metrics.
    assertEquals(Seq("Stream flow time enabled for stream [flows], but Stopwatches are disabled"), awaitWarnings(warned, "flow time"))
    assertTrue(matching(agent, ".*:flow-[a-z-]+").isEmpty)
    assertEquals(2, metric(agent, "stream=more:throughput"))
  }

  @Test def asyncProcessingTimeUntilTheOperatorPushesOn(): Unit =
    withAgent(stopwatches + "cinnamon.akka.stream.metrics.async-processing-time = on") { agent =>
      val warned = warnings(agent)
      val operators = Seq(Operator.source("in"), Operator("ask", async = true), Operator.sink("out"))
      val stream = agent.materialize(graph(instrumented(name = "async")), operators)
      stream.run(2)
      // ask records processing time for each of its two elements.
      assertEquals(2, metric(agent, "operator=0-1-ask:throughput"))
      assertEquals(2, metric(agent, "operator=0-1-ask:processing-time"))

      // A push on outside the operator's push handling finds no stopwatch: regular processing time from then on.
      val ask = stream.logic("ask")
      // Pushes on ask's outlet connection outside its push handling, so there is no stopwatch to
      // stop.
      agent.instrumentation.elementPushed(AccessGraphStageLogic.connections(ask)(ask.inCount), "lost")
      assertEquals(1, awaitWarnings(warned, "Cannot record async processing time for stream operator [0-1-ask]").size)
      stream.run(3)
      // Later elements still count: 2 + 3 = 5 for throughput and for processing time.
      assertEquals(5, metric(agent, "operator=0-1-ask:throughput"))
      assertEquals(5, metric(agent, "operator=0-1-ask:processing-time"))
    }

  @Test def anAsyncOperatorsUnsampledPushRecordsNoFlowTimeBeforeItPushesOn(): Unit =
    withAgent(stopwatches + "cinnamon.akka.stream.metrics { async-processing-time = on, sampling { limit = 1, period = 1h } }") { agent =>
      val operators = Seq(Operator.source("in"), Operator("ask", async = true), Operator.sink("out"))
      val stream = agent.materialize(graph(instrumented(name = "async", perFlow = true, perConnection = true)), operators)
      val hooks = agent.instrumentation
      // Connection 0 of ask's logic is its inlet from in.
      val in = AccessGraphStageLogic.connections(stream.logic("ask"))(0)
      // A push that carries no flow timer takes the connection's one sample.
      hooks.processPushCompleted(in, hooks.processPushStarted(in, "first", Stopwatches.empty))
      // The next element's flow is sampled and its push is not; the operator has not pushed it on yet.
      hooks.processPushCompleted(in, hooks.processPushStarted(in, "second", hooks.elementPushed(in, "second")))
      // There is no flow time yet, because the second element has not left ask.
      assertEquals(0, metric(agent, "operator=0-1-ask:flow-time"))
    }
}
