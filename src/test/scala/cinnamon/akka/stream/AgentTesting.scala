package cinnamon.akka.stream

import akka.actor.{ Actor, ActorSystem, Props }
import akka.event.Logging
import akka.stream.agent.{ Operator, StreamAgent }
import akka.stream.scaladsl.{ RunnableGraph, Sink, Source }
import com.typesafe.config.ConfigFactory
import java.util.concurrent.ConcurrentLinkedQueue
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

  /** Collects the warnings logged on the agent's actor system from now on. */
  def warnings(agent: StreamAgent): ConcurrentLinkedQueue[String] = {
    val warnings = new ConcurrentLinkedQueue[String]
    val listener = agent.system.actorOf(Props(new Actor {
      override def receive: Receive = { case warning: Logging.Warning => warnings.add(warning.message.toString) }
    }))
    agent.system.eventStream.subscribe(listener, classOf[Logging.Warning])
    warnings
  }

  /** The warnings logged within a second that contain the text. */
  def awaitWarnings(warnings: ConcurrentLinkedQueue[String], text: String): Seq[String] = {
    Thread.sleep(1000)
    warnings.toArray.toSeq.map(_.toString).filter(_.contains(text))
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
