/*
 * Turns one stage's push, pull, boundary and lifecycle events into metric updates, using
 * rate-limiting samplers from the stream so that only some events are timed. Each start call
 * samples and stores a timestamp that the matching completion call reads, so pushStarted must come
 * before pushCompleted, and pullStarted before pullCompleted, on the same instance. Sinks that are
 * not output boundaries, and edges, also forward counts and flow times to the stream. materialized
 * and finalized must be paired, because finalized decrements the counters that materialized raised
 * and then destroys the instruments.
 */
package cinnamon.akka.stream

import akka.alias.stream.impl.fusing.ActorGraphInterpreter.{ BatchingActorInputBoundary, RequestMore }
import cinnamon.akka.EventData
import cinnamon.sampling.RateLimitingSampler
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.stopwatch.Timekeeper.StopwatchTimer

/**
 * Instruments used by an Akka Stream stage.
 */
final class StageInstruments(
  val streamInstruments:  StreamInstruments,
  registered:             RegisteredStageInstruments) {

  // flags for boundary placement
  var isOutputBoundary    = false
  var isEdge              = false

  val stageName           = registered.stageName
  val uniqueStageName     = s"${streamInstruments.uniqueStreamName}-$stageName"
  val settings            = streamInstruments.settings
  val identities          = registered.identities
  private val isSink      = registered.isSink
  private val hasUpstream = registered.hasUpstream

  private val demandMetrics  = registered.demandMetrics
  private val latencyMetrics = registered.latencyMetrics
  val sourceAsDownstream     = registered.sourceAsDownstream

  private val runningOperators     = registered.runningOperators
  private val throughput           = registered.throughput
  private val processingTime       = registered.processingTime
  private val latency              = registered.latency
  private val demand               = registered.demand
  private val demandProcessingTime = registered.demandProcessingTime
  private val demandLatency        = registered.demandLatency
  private val flowTime             = registered.flowTime
  private val operatorFailure      = registered.operatorFailure

  private val pushSampler: RateLimitingSampler   = createSampler(hasUpstream || sourceAsDownstream)

  // If a source is publishing metrics directly (throughput, processing time), it doesn't have to be duplicated
  // as demand metrics
  private val pullSampler: RateLimitingSampler =
    // For a source acting as downstream, demand and demandProcessingTime are the same objects as
    // throughput and processingTime. The pull side therefore reuses the push sampler instead of
    // creating a second one.
    if (sourceAsDownstream) pushSampler else createSampler(demandMetrics)

  // Latency is only sampled for stages that have upstream
  private val latencySampler: RateLimitingSampler = createSampler(latencyMetrics && hasUpstream)
  private val demandLatencySampler: RateLimitingSampler = createSampler(demandMetrics && latencyMetrics)

  // None indicates async time is not yet known
  private var asyncTime: Option[Boolean] = None

  // boundary instruments, set when materialized as a boundary
  private var outputBoundary: OutputBoundaryInstruments = _
  private var inputBoundary: InputBoundaryInstruments = _

  def createSampler(active: Boolean): RateLimitingSampler =
    streamInstruments.createSampler(active)

  def enableAsyncTime(): Unit  = asyncTime = Some(true)
  def disableAsyncTime(): Unit = asyncTime = Some(false)
  def asyncTimeUnknown: Boolean = asyncTime.isEmpty
  /**
   * Both None and Some(false) read as disabled here; asyncTimeUnknown tells them apart.
   */
  def asyncTimeEnabled: Boolean = asyncTime.isDefined && asyncTime.get

  def materialized(): Unit = {
    streamInstruments.stageMaterialized()
    runningOperators.increment()
  }

  /**
   * This stage is the upstream side of the boundary. The field stays null until this is called,
   * which is why boundaryStarted, boundaryCompleted and destroy test it first.
   */
  def outputBoundaryMaterialized(instruments: AkkaStreamInstruments, downstreamStageInstruments: StageInstruments): Unit = {
    outputBoundary = instruments.createOutputBoundaryInstruments(this, downstreamStageInstruments)
  }

  def inputBoundaryMaterialized(instruments: AkkaStreamInstruments, upstreamStageInstruments: StageInstruments): Unit = {
    inputBoundary = instruments.createInputBoundaryInstruments(upstreamStageInstruments, this)
  }

  /** Pushed an event downstream, samples demand latency */
  def pushedDownstream(): Unit =
    demandLatencySampler.sample()

  def pullStarted(): Unit = {
    pullSampler.sample()
    // Demand latency runs from a sampled push downstream to the next pull start, and it reuses the
    // pull sample's timestamp when there is one. For example, a push at 1000 and a pull sampled at
    // 1500 record 500.
    if (demandLatencySampler.isSampled) {
      val pullTime =
        if (pullSampler.isSampled) pullSampler.timestamp
        else Timestamp.now

      recordDemandLatency(pullTime - demandLatencySampler.timestamp)
    }
  }

  def recordDemandLatency(duration: Long): Unit = demandLatency.record(duration)

  /** Completed pull event at a stage level, records demand and demand processing time */
  def pullCompleted(): Unit =
    // Unsampled pulls record nothing. The sampler's count is the amount that demand is marked
    // with.
    if (pullSampler.isSampled) pullCompletedWith(pullSampler.count, Timestamp.now - pullSampler.timestamp)

  def pullCompletedWith(count: Long, duration: Long): Unit = {
    demand.mark(count)
    demandProcessingTime.record(duration)
  }

  /** Pulled an event from upstream */
  def pulledUpstream(): Unit =
    latencySampler.sample()

  /** Started push event at a stage level, update latency */
  def pushStarted(): RateLimitingSampler = {
    pushSampler.sample()
    if (latencySampler.isSampled) {
      val pushTime =
        if (pushSampler.isSampled) {
          pushSampler.timestamp
        } else Timestamp.now

      // Latency runs from a sampled pull upstream to this push start, with the same fallback to
      // the current time as pullStarted.
      recordLatency(pushTime - latencySampler.timestamp)
    }

    // The sampler is returned so the caller can read this sample's count and timestamp.
    pushSampler
  }

  def recordLatency(duration: Long): Unit = {
    latency.record(duration)
  }

  def pushCompleted(flowTimer: StopwatchTimer): Unit = {
    // An unsampled push still ends flow time when it carries a real timer; a null or empty timer
    // records nothing.
    if (pushSampler.isSampled) pushCompleted(pushSampler.count, pushSampler.timestamp, flowTimer)
    else if (flowTimer != null && (flowTimer ne StopwatchTimer.empty)) recordFlowTime(flowTimer, Timestamp.now)
  }

  /** Completed push event at the stage level, includes process time and flow time recording */
  def pushCompleted(count: Long, started: Long, flowTimer: StopwatchTimer): Unit = {
    // A single timestamp ends both the processing time and the flow time, so the two measurements
    // agree.
    val completed = Timestamp.now
    pushCompletedWith(count, completed - started)
    if (flowTimer != null && (flowTimer ne StopwatchTimer.empty)) recordFlowTime(flowTimer, completed)
  }

  /** Same as "pushCompleted" but using provided values for duration time */
  def pushCompletedWith(count: Long, duration: Long): Unit = {
    throughput.mark(count)
    processingTime.record(duration)

    // This parses as (isSink && !isOutputBoundary) || isEdge. A sink that is also an output
    // boundary reports to the stream only when it is marked as an edge.
    if (isSink && !isOutputBoundary || isEdge) streamInstruments.sinkCompleted(count)
  }

  /** Records flow time and active time at the end of a flow */
  def recordFlowTime(flowTimer: StopwatchTimer, completed: Long): Unit = {
    // Elapsed time is measured from the timer's start. The stream receives it together with the
    // active time up to the same instant.
    val elapsed = completed - flowTimer.startTime
    flowTime.record(elapsed)
    if (isSink && !isOutputBoundary || isEdge) streamInstruments.recordFlowTime(elapsed, flowTimer.activeTime(completed))
  }

  def boundaryStarted(event: AnyRef): Unit = {
    // A stage can hold both boundaries, so the two checks run independently.
    if (outputBoundary ne null) {
      event match {
        case RequestMore(_, _) => outputBoundary.started()
        case _                 => // ignore
      }
    }
    if (inputBoundary ne null) {
      event match {
        case _: BatchingActorInputBoundary#OnNext => inputBoundary.started()
        case _                                    => // ignore
      }
    }
  }

  def boundaryCompleted(event: AnyRef): Unit = {
    if (outputBoundary ne null) {
      event match {
        case RequestMore(_, demand)               => outputBoundary.completed(demand)
        case _                                    => // ignore
      }
    }
    if (inputBoundary ne null) {
      event match {
        case _: BatchingActorInputBoundary#OnNext => inputBoundary.completed()
        case _                                    => // ignore
      }
    }
  }

  def failed(cause: Throwable): Unit = {
    operatorFailure.fire(EventData("cause" -> cause))
  }

  /**
   * Order matters here. stageFinalized destroys the whole stream's instruments when this was the
   * last active stage, and only after that are this stage's own instruments destroyed.
   */
  def finalized(): Unit = {
    runningOperators.decrement()
    streamInstruments.stageFinalized()
    destroy()
  }

  def destroy(): Unit = {
    registered.destroy()
    if (outputBoundary ne null) outputBoundary.destroy()
    if (inputBoundary ne null) inputBoundary.destroy()
  }
}
