package cinnamon.akka.stream

import akka.actor.ActorSystem
import akka.stream.agent.{ Operator, StreamAgent }
import akka.stream.scaladsl.{ RunnableGraph, Sink, Source }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import scala.concurrent.Await
import scala.concurrent.duration._

/** Runs tests against the agent stand-in on an actor system of their own, and reads the backend. */
trait AgentTesting {
  val pipeline = Seq(Operator.source("in"), Operator("map"), Operator.sink("out"))

  def graph(attributes: akka.stream.Attributes): RunnableGraph[_] = Source.empty[Int].to(Sink.ignore).addAttributes(attributes)

  def withAgent[T](config: String = "")(test: StreamAgent => T): T = {
    val system = ActorSystem("test", ConfigFactory.parseString(config).withFallback(ConfigFactory.load()))
    try test(new StreamAgent(system)) finally Await.result(system.terminate(), 10.seconds)
  }

  def metrics(agent: StreamAgent): Map[String, Long] = agent.instrumentation.backends.snapshot

  /** The metrics whose names end in `/<pattern>`, the pattern a regular expression. */
  def matching(agent: StreamAgent, pattern: String): Map[String, Long] =
    metrics(agent).filter { case (name, _) => name.matches(s".*/$pattern") }

  /** The value of the one metric whose name ends in `/<pattern>`. */
  def metric(agent: StreamAgent, pattern: String): Long = {
    val found = matching(agent, pattern)
    assertEquals(1, found.size, s"one metric $pattern in ${metrics(agent).keys.toSeq.sorted.mkString("\n")}")
    found.head._2
  }
}
