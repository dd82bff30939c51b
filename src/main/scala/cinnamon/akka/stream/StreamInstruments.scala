package cinnamon.akka.stream

import cinnamon.sampling.RateLimitingSampler
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches
import java.util.concurrent.atomic.AtomicLong

/**
 * Instruments used by an Akka Stream.
 */
final class StreamInstruments(
  val settings: AkkaStreamSettings,
  registered:   RegisteredStreamInstruments) {

  // Keeps track of running stages, and destroys itself once all the stages finished.
  private val activeStages = new AtomicLong(0L)

  // The unique name of a stream is its instance name.
  val uniqueStreamName = settings.instanceName
  val identities       = registered.identities
  val flowMetrics      = registered.flowMetrics

  private val runningStreams    = registered.runningStreams
  private val runningOperators  = registered.runningOperators
  private val throughput        = registered.throughput
  private val flowTime          = registered.flowTime
  private val flowActiveTime    = registered.flowActiveTime
  private val flowEfficiency    = registered.flowEfficiency

  private val flowSampler: RateLimitingSampler = createSampler(flowMetrics)

  def createSampler(active: Boolean): RateLimitingSampler =
    // Inactive samplers are NEVER, so callers can sample unconditionally without checking
    // settings.
    if (active) settings.sampler.create() else RateLimitingSampler.NEVER

  def streamName = settings.streamName

  def materialized(): Unit =
    runningStreams.increment()

  def stageMaterialized(): Unit = {
    runningOperators.increment()
    activeStages.incrementAndGet()
  }

  def sinkCompleted(count: Long): Unit = {
    throughput.mark(count)
  }

  /**
   * Ensures a flow duration timer for this stream, adding a sampled or an empty
   * timer to the stopwatches if none is present yet.
   */
  def ensureFlowTimer(stopwatches: Stopwatches, recordActiveTime: Boolean): Stopwatches = {
    val name = uniqueStreamName
    // Only the first stage to see these stopwatches adds this stream's timer. An unsampled flow
    // gets an empty entry, so later stages do not sample it again.
    if (stopwatches.contains(name)) stopwatches
    else if (flowSampler.sample()) stopwatches.add(name, flowSampler.timestamp, flowSampler.count, recordActiveTime)
    else stopwatches.addEmpty(name)
  }

  /** Records flow time and active time at the end of a flow */
  def recordFlowTime(elapsed: Long, active: Long): Unit = {
    flowTime.record(elapsed)
    // Active time and efficiency are recorded only when active time was measured. Efficiency is an
    // integer percentage: active 30 and elapsed 120 give 25.
    if (active > 0) {
      flowActiveTime.record(active)
      val efficiency = (100 * active) / elapsed
      flowEfficiency.record(efficiency)
    }
  }

  def stageFinalized(): Unit = {
    runningOperators.decrement()

    // All stages finalized means the whole stream is finalized
    if (activeStages.decrementAndGet() == 0) {
      // The count reaches zero only after every materialized stage has finalized. Each
      // stageMaterialized must come before its stageFinalized, or the stream is destroyed early.
      runningStreams.decrement()
      destroy()
    }
  }

  def destroy(): Unit = {
    registered.destroy()
  }

}
