/*
 * Runs two three-operator streams through a StreamAgent and prints the backend report twice: while
 * both are running and again after each is finished. The orders stream is selected by its own
 * instrumented attribute, with per-connection metrics. The payments stream carries only a name,
 * and the "name:payments" group selects it and reports it by name and instance with a team tag.
 */
package example

import akka.actor.ActorSystem
import akka.stream.SystemMaterializer
import akka.stream.agent.{ Operator, StreamAgent }
import akka.stream.scaladsl.{ Sink, Source }
import cinnamon.akka.stream.CinnamonAkkaStreamInstrumentation
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes._
import com.typesafe.config.ConfigFactory
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Runs two streams through the agent stand-in: one instrumented by its attribute, one selected by
 * a configured group. Prints the backend's metrics while they run and after they finish.
 */
object StreamsExample {
  def main(args: Array[String]): Unit = {
    // The inline settings override the loaded configuration, which fills in every key they leave
    // out.
    val config = ConfigFactory.parseString("""
      cinnamon.application = example
      cinnamon.akka.streams {
        "name:payments" { report-by = [name, instance], tags { team = payments } }
      }""").withFallback(ConfigFactory.load())
    val system = ActorSystem("example", config)
    val agent = new StreamAgent(system)

    val orders = Source(1 to 5).map(_ * 2).to(Sink.ignore).instrumented(name = "orders", perConnection = true)
    val ordersStream = agent.materialize(orders, Seq(Operator.source("numbers"), Operator("double"), Operator.sink("ignore")))
    ordersStream.run(5)

    val payments = Source(1 to 3).filter(_ > 0).to(Sink.ignore).named("payments")
    val paymentsStream = agent.materialize(payments, Seq(Operator.source("incoming"), Operator("validate"), Operator.sink("ledger")))
    paymentsStream.run(3)

    // The agent attached its instrumentation to the system materializer, so getFrom finds it
    // there.
    val backends = CinnamonAkkaStreamInstrumentation.getFrom(SystemMaterializer(system).materializer).backends
    println(s"Sent 5 elements through orders and 3 through payments. Metrics while running:\n${backends.report}\n")
    ordersStream.finish()
    paymentsStream.finish()
    println(s"Metrics after finishing both streams:\n${backends.report}")

    Await.result(system.terminate(), 10.seconds)
  }
}
