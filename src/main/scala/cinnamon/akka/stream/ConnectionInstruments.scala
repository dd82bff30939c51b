/*
 * Times both directions of one connection between stream stages: elements pushed downstream and
 * demand pulled upstream. Each direction has a start call that samples and a completion call that
 * records count and elapsed time, but only when the start was sampled. Those results go to the
 * connection's metrics and to the neighbouring stage's instruments. Latency pairs each event with
 * the next one in the opposite direction: pulledUpstream arms the sampler that pushStarted reads,
 * and pushedDownstream arms the one that pullStarted reads.
 */
package cinnamon.akka.stream

import java.util
import cinnamon.sampling.RateLimitingSampler
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{ Rate, Recorder }
import com.calvotor.cinnamon.stopwatch.Timekeeper.StopwatchTimer

final class ConnectionInstruments(
    val upstreamStageInstruments:   StageInstruments,
    val downstreamStageInstruments: StageInstruments,
    registered:                     RegisteredConnectionInstruments) {
  val identities: util.List[Identity] = registered.identities
  private val demandMetrics: Boolean = registered.demandMetrics
  private val latencyMetrics: Boolean = registered.latencyMetrics
  private val throughput: Rate = registered.throughput
  private val processingTime: Recorder = registered.processingTime
  private val latency: Recorder = registered.latency
  private val demand: Rate = registered.demand
  private val demandProcessingTime: Recorder = registered.demandProcessingTime
  private val demandLatency: Recorder = registered.demandLatency

  private val pushSampler: RateLimitingSampler = createSampler(active = true)
  /**
   * Pull sampling also runs when the upstream stage acts as a source for downstream, because
   * pullCompleted feeds upstreamStageInstruments even when the connection's own demand rate is
   * Rate.NONE.
   */
  private val pullSampler: RateLimitingSampler = createSampler(active = demandMetrics || upstreamStageInstruments.sourceAsDownstream)
  private val latencySampler: RateLimitingSampler = createSampler(active = latencyMetrics)
  private val demandLatencySampler: RateLimitingSampler = createSampler(active = demandMetrics && latencyMetrics)

  /**
   * All four samplers come from the downstream stage's instruments, with active passed through
   * unchanged.
   */
  def createSampler(active: Boolean): RateLimitingSampler = downstreamStageInstruments.createSampler(active)

  def pushedDownstream(): Unit = {
    demandLatencySampler.sample()
    ()
  }

  def pullStarted(): Unit = {
    pullSampler.sample()
    if (demandLatencySampler.isSampled) {
      // Reusing the pull sampler's timestamp, when it sampled, makes demand latency end at the
      // same instant demand processing time starts; otherwise the clock is read here.
      val pullTime = if (pullSampler.isSampled) pullSampler.timestamp else Timestamp.now()
      val latency = pullTime - demandLatencySampler.timestamp
      demandLatency.record(latency)
      upstreamStageInstruments.recordDemandLatency(latency)
    }
  }

  def pullCompleted(): Unit = {
    // Unsampled pulls record nothing, and elapsed time runs from the timestamp taken in
    // pullStarted, so pullStarted must be called first.
    if (pullSampler.isSampled) {
      val count = pullSampler.count
      val duration = Timestamp.now() - pullSampler.timestamp
      demand.mark(count)
      demandProcessingTime.record(duration)
      upstreamStageInstruments.pullCompletedWith(count, duration)
    }
  }

  def pulledUpstream(): Unit = {
    latencySampler.sample()
    ()
  }

  def pushStarted(): RateLimitingSampler = {
    pushSampler.sample()
    if (latencySampler.isSampled) {
      val pushTime = if (pushSampler.isSampled) pushSampler.timestamp else Timestamp.now()
      val latency = pushTime - latencySampler.timestamp
      this.latency.record(latency)
      downstreamStageInstruments.recordLatency(latency)
    }
    pushSampler
  }

  def pushCompleted(flowTimer: StopwatchTimer): Unit = {
    if (pushSampler.isSampled) {
      pushCompleted(pushSampler.count, pushSampler.timestamp, flowTimer)
    } else if (!downstreamStageInstruments.asyncTimeEnabled && (flowTimer != null) && (flowTimer ne StopwatchTimer.empty)) {
      val completed = Timestamp.now()
      downstreamStageInstruments.recordFlowTime(flowTimer, completed)
    }
  }

  def pushCompleted(count: Long, started: Long, flowTimer: StopwatchTimer): Unit = {
    val completed = Timestamp.now()
    val duration = completed - started
    this.throughput.mark(count)
    this.processingTime.record(duration)
    // With async time enabled, the downstream stage gets neither push counts nor flow time from
    // this connection.
    if (!downstreamStageInstruments.asyncTimeEnabled) {
      downstreamStageInstruments.pushCompletedWith(count, duration)
      if ((flowTimer != null) && (flowTimer ne StopwatchTimer.empty)) {
        downstreamStageInstruments.recordFlowTime(flowTimer, completed)
      }
    }
  }

  def destroy(): Unit = this.registered.destroy()
}
