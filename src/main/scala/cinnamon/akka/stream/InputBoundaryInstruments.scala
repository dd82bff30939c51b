/*
 * Counts and times elements crossing an input boundary. started samples through a sampler built by
 * the downstream stage. completed then marks throughput by the sampler's count and records the
 * time since its timestamp, but only if that sample was taken.
 */
package cinnamon.akka.stream

import cinnamon.sampling.RateLimitingSampler
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{ Rate, Recorder }
import java.util

final class InputBoundaryInstruments(
    val upstreamStageInstruments:   StageInstruments,
    val downstreamStageInstruments: StageInstruments,
    registered:                     RegisteredInputBoundaryInstruments) {
  val identities: util.List[Identity] = registered.identities
  private val throughput: Rate = registered.throughput
  private val processingTime: Recorder = registered.processingTime

  private val sampler: RateLimitingSampler = downstreamStageInstruments.createSampler(active = true)

  def started(): Unit =
    sampler.sample()

  def completed(): Unit = {
    if (sampler.isSampled) {
      throughput.mark(sampler.count)
      processingTime.record(Timestamp.now() - sampler.timestamp)
    }
  }

  /**
   * Releases both metrics held by the registered instruments.
   */
  def destroy(): Unit = registered.destroy()
}
