/*
 * Tests the Instrumented attribute and its helpers. It checks that the factories and the builder
 * give the settings asked for, checks the report-by shorthands, runs a source with the attribute,
 * and checks the extensions that add it to a graph. Most checks compare toString, which lists
 * every setting.
 */
package com.calvotor.cinnamon.akka.stream

import akka.actor.ActorSystem
import akka.stream.{ Attributes, Materializer }
import akka.stream.cinnamon.AccessGraph
import akka.stream.scaladsl.{ Flow, Sink, Source }
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.Await
import scala.concurrent.duration._

class CinnamonAttributesTest {
  /**
   * Null when the attributes hold no Instrumented.
   */
  private def instrumentedIn(attributes: Attributes): Instrumented = attributes.get[Instrumented].orNull

  private def reportBy(attributes: Attributes): (Boolean, Boolean, Option[String]) = {
    // Reads report by name, report by instance and the name as a triple.
    val instrumented = instrumentedIn(attributes)
    (instrumented.reportByName, instrumented.reportByInstance, instrumented.name)
  }

  @Test def factoriesAndBuildersGiveTheSettingsAskedFor(): Unit = {
    // instrumentedWith returns the Instrumented value itself; a name given here also turns on
    // report by name.
    val named = instrumentedWith(name = "orders", tags = Map("k" -> "v"), perConnection = true, perOperator = false)
    assertEquals("Instrumented(reportByName = true, reportByInstance = false, name = Some(orders), tags = Map(k -> v), " +
      "perOperator = false, perConnection = true, perBoundary = false, perFlow = false, substreams = true, traceable = false)",
      named.toString)
    // instrumented() wraps the same defaults that isInstrumented() gives.
    assertEquals(isInstrumented().toString, instrumentedIn(instrumented()).toString)
    // withName sets the name alone and leaves reporting by name off.
    assertFalse(isInstrumented().withName("orders").reportByName)

    // withReportByName sets both the name and report by name; withTags also takes a Java map.
    val built = isInstrumented().withReportByName("orders").withReportByInstance().withTags(java.util.Map.of("k", "v"))
      .withoutPerOperator().withPerConnection().withPerBoundary().withPerFlow().withoutSubstreams().setTraceable()
    assertEquals("Instrumented(reportByName = true, reportByInstance = true, name = Some(orders), tags = Map(k -> v), " +
      "perOperator = false, perConnection = true, perBoundary = true, perFlow = true, substreams = false, traceable = true)",
      built.toString)
    // The boolean forms, given the values already set, leave the settings unchanged.
    assertEquals(built.toString, built.withPerOperator(false).withPerFlow(true).withSubstreams(false).toString)
  }

  @Test def shorthandsReportByNameOrInstance(): Unit = {
    assertEquals((true, false, None), reportBy(instrumentedByName()))
    assertEquals((true, false, Some("orders")), reportBy(instrumentedByName("orders")))
    // A null name turns reporting by name off as well.
    assertEquals((false, false, None), reportBy(instrumentedByName(null)))
    assertEquals((false, true, None), reportBy(instrumentedByInstance()))
    assertEquals((true, true, None), reportBy(instrumentedByNameAndInstance()))
    assertEquals((true, true, Some("orders")), reportBy(instrumentedByNameAndInstance("orders")))
  }

  @Test def instrumentedRunWithRunsTheStreamWithTheAttribute(): Unit = {
    val system = ActorSystem("attributes")
    try {
      implicit val materializer: Materializer = Materializer(system)
      // The sink's value is the Instrumented attribute that the running sink inherited.
      val sink = Sink.fromMaterializer((_, attributes) => Sink.fold[Int, Int](0)(_ + _).mapMaterializedValue(sum => (sum, attributes.get[Instrumented])))
      // instrumentedRunWith runs the source into the sink with the attribute, so the sum of 1 to 3
      // is 6.
      val (sum, inherited) = Await.result(Source(1 to 3).instrumentedRunWith(sink)(name = "numbers"), 3.seconds)
      assertEquals(6, Await.result(sum, 3.seconds))
      assertEquals(Some("numbers"), inherited.flatMap(_.name))
    } finally system.terminate()
  }

  @Test def extensionsAddTheAttributeToTheGraph(): Unit = {
    val graph = Source(1 to 3).to(Sink.ignore).instrumented(name = "graph")
    // builderAttributes reads the attributes on the graph's traversal builder.
    assertEquals(Some("graph"), instrumentedIn(AccessGraph.builderAttributes(graph)).name)
    // instrumentedPartial on a source or a flow adds the attribute as well.
    val source = Source(1 to 3).instrumentedPartial(reportByInstance = true)
    assertTrue(instrumentedIn(AccessGraph.builderAttributes(source)).reportByInstance)
    val flow = Flow[Int].instrumentedPartial(perFlow = true)
    assertTrue(instrumentedIn(AccessGraph.builderAttributes(flow)).perFlow)
  }
}
