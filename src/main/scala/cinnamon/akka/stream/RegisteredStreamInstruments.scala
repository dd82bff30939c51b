/*
 * Creates and owns the stream-wide instruments for a set of identities: a running-stream counter,
 * a running-operator counter, a throughput rate, and three flow recorders. A single identity uses
 * the single-identity lookup on the backends. Holders read these fields and call destroy to
 * release every instrument.
 */
package cinnamon.akka.stream

import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.metric.{ Counter, Rate, Recorder }
import java.util.{ List => JList }
import com.calvotor.cinnamon.meta.Identity

/**
 * Registered instruments used by an Akka Stream.
 */
final class RegisteredStreamInstruments(
  val identities: JList[Identity],
  meta:           AkkaStreamMeta,
  backends:       Backends,
  flows:          Boolean,
  stopwatches:    Boolean) {

  import meta._

  private val metrics = if (identities.size == 1) backends.metricsFor(identities.get(0)) else backends.metricsFor(identities)

  /**
   * Flow time, active time and efficiency need both flags. With either flag off, the three
   * recorders are Recorder.NONE, and destroy still calls destroy on those values.
   */
  val flowMetrics: Boolean = flows && stopwatches

  // metrics
  val runningStreams: Counter = metrics.createCounter(StreamDescriptor.RunningStreams)
  val runningOperators: Counter = metrics.createCounter(StreamDescriptor.RunningOperators)
  val throughput: Rate = metrics.createRate(StreamDescriptor.Throughput)
  val flowTime: Recorder =
    if (flowMetrics) metrics.createRecorder(StreamDescriptor.FlowTime) else Recorder.NONE
  val flowActiveTime: Recorder =
    if (flowMetrics) metrics.createRecorder(StreamDescriptor.FlowActiveTime) else Recorder.NONE
  val flowEfficiency: Recorder =
    if (flowMetrics) metrics.createRecorder(StreamDescriptor.FlowEfficiency) else Recorder.NONE

  def destroy(): Unit = {
    runningStreams.destroy()
    runningOperators.destroy()
    throughput.destroy()
    flowTime.destroy()
    flowActiveTime.destroy()
    flowEfficiency.destroy()
  }
}
