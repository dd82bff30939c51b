/*
 * Tests how AkkaStreamConfiguration picks settings for a graph from HOCON. Groups can be keyed by
 * stream name or by caller, later groups and defaults combine, and the Instrumented attribute
 * overrides both. settings takes the graph and a materialization prefix, and returns null for a
 * stream that is not selected. Warnings go to a logger that records them in a list, so tests can
 * check them.
 */
package cinnamon.akka.stream

import akka.stream.scaladsl.{ RunnableGraph, Sink, Source }
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes.instrumented
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.collection.mutable.ListBuffer

class AkkaStreamConfigurationTest {
  private val warnings = ListBuffer.empty[String]
  private val logging: LoggingProvider = _ => new Logger {
    override def warn(message: String): Unit = warnings += message
    override def debug(message: String): Unit = ()
  }

  private def configuration(config: String): AkkaStreamConfiguration =
    AkkaStreamConfiguration(ConfigFactory.parseString(config).withFallback(ConfigFactory.load()), logging)

  private def graph(name: String): RunnableGraph[_] = Source.single(1).to(Sink.ignore).named(name)
  /**
   * Carries no name attribute, so only a callers group can select it.
   */
  private val unnamed = Source.single(1).to(Sink.ignore)

  @Test def selectsByNameAndByCallSiteWithWildcardsAndExcludes(): Unit = {
    val config = configuration("""cinnamon.akka.streams {
      "name:orders" { report-by = name }
      callers { includes = "cinnamon.akka.stream.AkkaStreamConfigurationTest.*", excludes = ["name:secret"], report-by = instance }
    }""")
    assertTrue(config.callSiteLookups)
    // orders matches both the name group and the callers group, whose pattern covers this class.
    // The instance setting comes first and is named from the stream name and the prefix without
    // its trailing dash: orders plus flow-1 gives orders-flow-1.
    val orders = config.settings(graph("orders"), "flow-1-").asInstanceOf[CallerStreamSettings]
    assertEquals(List(ReportByInstance("orders-flow-1"), ReportByName("orders")), orders.reportBy)
    assertEquals("orders-flow-1", orders.streamName)
    assertTrue(orders.caller.startsWith("cinnamon.akka.stream.AkkaStreamConfigurationTest."), orders.caller)
    // An unnamed stream takes the prefix alone as its instance name, flow-2.
    assertEquals(List(ReportByInstance("flow-2")), config.settings(unnamed, "flow-2-").reportBy)
    // The callers group excludes name:secret, so that stream gets no settings.
    assertNull(config.settings(graph("secret"), "flow-3-"))

    val elsewhere = configuration("""cinnamon.akka.streams { "some.other.Caller$.*" { report-by = name } }""")
    assertNull(elsewhere.settings(graph("orders"), "flow-4-"))
    val byNameOnly = configuration("""cinnamon.akka.streams { "name:orders" { report-by = name } }""")
    assertFalse(byNameOnly.callSiteLookups)
    assertNull(byNameOnly.settings(graph("other"), "flow-5-"))
  }

  @Test def laterGroupsWinAndDefaultsFillIn(): Unit = {
    val config = configuration("""
      cinnamon.defaults.akka.streams { report-by = name, connections = on }
      cinnamon.akka.stream.metrics.demand = on
      cinnamon.akka.streams {
        "name:*" { tags { a = "1", b = "1" }, flows = on, operators = off }
        "name:orders" { tags { b = "2" }, flows = maybe, boundaries = yes }
        "name:quiet" { report-by = none }
      }""")
    val orders = config.settings(graph("orders"), "flow-1-")
    assertEquals(List(ReportByName("orders")), orders.reportBy)
    assertEquals(Map("a" -> "1", "b" -> "2"), orders.tags)
    // flows stays on from name:* even though orders sets maybe. connections comes from the
    // defaults, and demand comes from the metrics key.
    assertEquals(List(false, true, true, true, true, false, true, false),
      List(orders.operators, orders.connections, orders.boundaries, orders.flows, orders.substreams, orders.traceable, orders.demand, orders.latency))
    // With name:* also matching, quiet still reports by name despite its report-by none.
    assertEquals(List(ReportByName("quiet")), config.settings(graph("quiet"), "flow-2-").reportBy)

    val none = configuration("""
      cinnamon.defaults.akka.streams { report-by = name }
      cinnamon.akka.streams { "name:quiet" { report-by = none }, "name:plain" {} }""")
    // Here quiet is the only matching group, and report-by none leaves it unselected.
    assertNull(none.settings(graph("quiet"), "flow-3-"))
    assertEquals(List(ReportByName("plain")), none.settings(graph("plain"), "flow-4-").reportBy)
    val defaults = configuration("""cinnamon.akka.streams { "name:plain" { connections = on } }""")
    // There is no default report-by and none in the group, so the stream is not selected; neither
    // is an unnamed one.
    assertNull(defaults.settings(graph("plain"), "flow-5-"))
    assertNull(defaults.settings(unnamed, "flow-6-"))
  }

  @Test def theAttributeWinsOverConfiguration(): Unit = {
    val config = configuration("""cinnamon.akka.streams { "name:orders" { report-by = name, tags { k = v } } }""")
    val orders = config.settings(graph("orders").addAttributes(instrumented(reportByInstance = true)), "flow-1-")
    // The attribute's report-by replaces the group's, and its empty tags replace k = v.
    assertEquals(List(ReportByInstance("orders-flow-1")), orders.reportBy)
    assertEquals(Map.empty, orders.tags)

    // Reporting by name on a stream with no name reports by nothing and logs a warning.
    assertEquals(Nil, config.settings(unnamed.addAttributes(instrumented(reportByName = true)), "flow-2-").reportBy)
    assertTrue(warnings.exists(_.contains("no name attribute")), warnings.toString)
  }
}
