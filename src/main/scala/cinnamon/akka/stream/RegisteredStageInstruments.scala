package cinnamon.akka.stream

import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.metric.{ Rate, Recorder }
import java.util.{ List => JList }
import com.calvotor.cinnamon.meta.Identity

/**
 * Registered instruments used by an Akka Stream stage.
 */
final class RegisteredStageInstruments(
  val identities:         JList[Identity],
  val stageName:          String,
  inCount:                Int,
  outCount:               Int,
  meta:                   AkkaStreamMeta,
  backends:               Backends,
  _flowMetrics:           Boolean,
  _operators:             Boolean,
  _demand:                Boolean,
  _latency:               Boolean) {

  import meta._

  /**
   * A single identity uses the single-identity lookup; any other count, including zero, goes
   * through the list overload.
   */
  private val metrics = if (identities.size == 1) backends.metricsFor(identities.get(0)) else backends.metricsFor(identities)
  private val events = if (identities.size == 1) backends.eventsFor(identities.get(0)) else backends.eventsFor(identities)

  val isSource: Boolean    = inCount == 0
  val isSink: Boolean      = outCount == 0
  /**
   * With operators off, no stage has upstream or downstream, so every per-stage metric except the
   * running-operators counter and the failure event is a NONE instrument.
   */
  val hasUpstream: Boolean = _operators && inCount > 0
  val hasDownstream        = _operators && outCount > 0
  val flowMetrics          = hasUpstream && _flowMetrics
  val demandMetrics        = hasDownstream && _demand
  val latencyMetrics       = _latency

  /**
   * True only for a source with operators on, at least one output and demand metrics off. Its
   * throughput and processing time then also serve as its demand metrics.
   */
  val sourceAsDownstream = isSource && hasDownstream && !demandMetrics

  // metrics
  val runningOperators   = metrics.createCounter(OperatorDescriptor.RunningOperators)

  // The throughput is measured once for every stage, but the choice depends on whether it's a source, or it has
  // upstream. Sources need to count the demand, others count the number of events pushed downstream.
  val throughput         = if (hasUpstream || sourceAsDownstream) metrics.createRate(OperatorDescriptor.Throughput) else Rate.NONE

  // Processing time is measured once for every stage, but the choice depends on whether it's a source, or it has
  // upstream. Sources measure the time it takes to fulfill a demand to push an element downstream, others measure
  // the time it takes to push a single event downstream. However as sources are using the demand push - demand fulfill
  // the semantics is same for them as for the other stages: the time taken to push a single event out.
  val processingTime     = if (hasUpstream || sourceAsDownstream) metrics.createRecorder(OperatorDescriptor.ProcessingTime) else Recorder.NONE

  // latency is only measured for stages that have upstream
  val latency            = if (hasUpstream && latencyMetrics) metrics.createRecorder(OperatorDescriptor.Latency) else Recorder.NONE

  // For a source acting as downstream, the throughput / processing time double as the demand metrics
  val demand             = if (sourceAsDownstream) throughput else if (demandMetrics) metrics.createRate(OperatorDescriptor.Demand) else Rate.NONE
  /**
   * When sourceAsDownstream holds, this is the same Recorder instance as processingTime, not a
   * second one.
   */
  val demandProcessingTime = if (sourceAsDownstream) processingTime else if (demandMetrics) metrics.createRecorder(OperatorDescriptor.DemandProcessingTime) else Recorder.NONE
  /**
   * This is always NONE for a sourceAsDownstream stage, because that flag requires demandMetrics
   * to be false.
   */
  val demandLatency      = if (demandMetrics && latencyMetrics) metrics.createRecorder(OperatorDescriptor.DemandLatency) else Recorder.NONE

  // Flow time is only registered for stages that have upstream, when flow metrics are enabled.
  val flowTime           = if (flowMetrics) metrics.createRecorder(OperatorDescriptor.FlowTime) else Recorder.NONE

  // events
  val operatorFailure    = events.createError(OperatorDescriptor.OperatorFailure)

  def this(
      identities:       JList[Identity],
      stageName:        String,
      inCount:          Int,
      outCount:         Int,
      streamInstruments: StreamInstruments,
      meta:             AkkaStreamMeta,
      backends:         Backends) =
    // The stream's flowMetrics already requires both flows and stopwatches, so flowTime here also
    // depends on both.
    this(identities, stageName, inCount, outCount, meta, backends,
      streamInstruments.flowMetrics,
      streamInstruments.settings.operators,
      streamInstruments.settings.demand,
      streamInstruments.settings.latency)

  def destroy(): Unit = {
    // metrics
    runningOperators.destroy()
    throughput.destroy()
    processingTime.destroy()
    latency.destroy()
    // For a source acting as downstream, demand and demandProcessingTime are throughput and
    // processingTime, which were already destroyed above. Skipping them avoids destroying the same
    // instrument twice.
    if (!sourceAsDownstream) {
      demand.destroy()
      demandProcessingTime.destroy()
    }
    demandLatency.destroy()
    flowTime.destroy()

    // events
    operatorFailure.destroy()
  }
}
