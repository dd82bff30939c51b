// Stand-in for the product's reporting backends: keeps every live metric in memory and gives a
// snapshot of their values, which it also logs at shutdown.
package cinnamon.backend

import cinnamon.akka.EventData
import com.calvotor.cinnamon.backend.{ Backends, ErrorEvent, EventFactory }
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor, Identity }
import com.calvotor.cinnamon.metric.{ Counter, MetricFactory, Rate, Recorder }
import com.typesafe.config.Config
import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

/**
 * A metric is kept under its identity and its descriptor's key, so the same pair always gives the
 * same metric. Destroying removes the metrics of destroyable identities only.
 */
final class CinnamonBackends(cinnamonMeta: CinnamonMeta, config: Config, logging: LoggingProvider) extends Backends {
  private val log = logging.get(getClass)
  private val values = TrieMap.empty[(Identity, String), Value]

  def start(): CinnamonBackends = this

  override def metricsFor(identity: Identity): MetricFactory = new Instruments(List(identity))
  override def metricsFor(identities: java.util.List[Identity]): MetricFactory = new Instruments(identities.asScala.toList)
  override def eventsFor(identity: Identity): EventFactory = new Instruments(List(identity))
  override def eventsFor(identities: java.util.List[Identity]): EventFactory = new Instruments(identities.asScala.toList)

  /**
   * The current values by `<identity path>:<metric key>`: a counter's value, a rate's total, the
   * times an event fired, and a recorder's count of values, with their maximum under `<key>.max`.
   */
  def snapshot: Map[String, Long] = values.toList.flatMap {
    case ((identity, key), value) =>
      val name = s"${identity.path}:$key"
      if (value.recorder) List(name -> value.total.get, s"$name.max" -> value.max.get) else List(name -> value.total.get)
  }.toMap

  def report: String = snapshot.toSeq.sorted.map { case (name, value) => s"$name = $value" }.mkString("\n")

  private final class Value(val recorder: Boolean) {
    val total = new AtomicLong
    val max = new AtomicLong
  }

  private final class Instruments(identities: List[Identity]) extends MetricFactory with EventFactory {
    override def createCounter(descriptor: Descriptor): Counter = new Instrument(identities, descriptor, recorder = false)
    override def createRate(descriptor: Descriptor): Rate = new Instrument(identities, descriptor, recorder = false)
    override def createRecorder(descriptor: Descriptor): Recorder = new Instrument(identities, descriptor, recorder = true)
    override def createError(descriptor: Descriptor): ErrorEvent = new Instrument(identities, descriptor, recorder = false)
  }

  private final class Instrument(identities: List[Identity], descriptor: Descriptor, recorder: Boolean)
    extends Counter with Rate with Recorder with ErrorEvent {
    private val keys = identities.map(_ -> descriptor.key)
    private val targets = keys.map(key => values.getOrElseUpdate(key, new Value(recorder)))

    override def increment(): Unit = mark(1)
    override def decrement(): Unit = mark(-1)
    override def mark(count: Long): Unit = targets.foreach(_.total.addAndGet(count))
    override def record(value: Long): Unit = targets.foreach { target =>
      target.total.incrementAndGet()
      target.max.accumulateAndGet(value, (a, b) => math.max(a, b))
    }
    override def fire(data: EventData): Unit = mark(1)
    override def destroy(): Unit = keys.zip(targets).foreach {
      case (key @ (identity, _), target) => if (identity.isDestroyable) values.remove(key, target)
    }
  }
}

object CinnamonBackends {
  def shutdown(backends: CinnamonBackends): Unit =
    backends.log.debug(s"Metrics at shutdown:\n${backends.report}")
}
