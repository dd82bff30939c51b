/*
 * Creates and owns the metric handles for one connection, resolved once from the backends for its
 * identities. Latency, demand and demand-latency metrics are real only when switched on; otherwise
 * NONE placeholders stand in, so callers can record unconditionally. destroy releases all six
 * handles.
 */
package cinnamon.akka.stream

import java.util
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{ MetricFactory, Rate, Recorder }

final class RegisteredConnectionInstruments(
    val identities: util.List[Identity],
    meta:           AkkaStreamMeta,
    backends:       Backends,
    _demand:        Boolean,
    _latency:       Boolean) {
  import meta._

  def this(
      identities:                util.List[Identity],
      upstreamStageInstruments:  StageInstruments,
      downstreamStageInstruments: StageInstruments,
      meta:                      AkkaStreamMeta,
      backends:                  Backends) =
    // Both the demand and latency switches are read from the upstream stage's settings.
    this(identities, meta, backends, upstreamStageInstruments.settings.demand, upstreamStageInstruments.settings.latency)

  private val metrics: MetricFactory =
    // A single identity uses the single-identity factory; any other size, including empty, uses
    // the list form.
    if (identities.size == 1) backends.metricsFor(identities.get(0))
    else backends.metricsFor(identities)

  val demandMetrics: Boolean = _demand

  val latencyMetrics: Boolean = _latency

  val throughput: Rate =
    metrics.createRate(ConnectionDescriptor.Throughput)

  val processingTime: Recorder =
    metrics.createRecorder(ConnectionDescriptor.ProcessingTime)

  val latency: Recorder =
    if (latencyMetrics) metrics.createRecorder(ConnectionDescriptor.Latency) else Recorder.NONE

  val demand: Rate =
    if (demandMetrics) metrics.createRate(ConnectionDescriptor.Demand) else Rate.NONE

  val demandProcessingTime: Recorder =
    if (demandMetrics) metrics.createRecorder(ConnectionDescriptor.DemandProcessingTime) else Recorder.NONE

  val demandLatency: Recorder =
    // Demand latency needs both switches, which matches the demandLatencySampler condition in
    // ConnectionInstruments.
    if (demandMetrics && latencyMetrics) metrics.createRecorder(ConnectionDescriptor.DemandLatency) else Recorder.NONE

  def destroy(): Unit = {
    throughput.destroy()
    processingTime.destroy()
    latency.destroy()
    demand.destroy()
    demandProcessingTime.destroy()
    demandLatency.destroy()
  }
}
