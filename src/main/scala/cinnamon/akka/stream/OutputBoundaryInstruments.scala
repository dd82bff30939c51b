/*
 * Measures demand crossing an output boundary with a sampler built by the upstream stage. started
 * must precede completed, which records nothing unless the start was sampled.
 */
package cinnamon.akka.stream

import cinnamon.sampling.RateLimitingSampler
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{ Rate, Recorder }
import java.util

final class OutputBoundaryInstruments(
    val upstreamStageInstruments:   StageInstruments,
    val downstreamStageInstruments: StageInstruments,
    registered:                     RegisteredOutputBoundaryInstruments) {
  val identities: util.List[Identity] = registered.identities
  private val demand: Rate = registered.demand
  private val demandProcessingTime: Recorder = registered.demandProcessingTime

  private val sampler: RateLimitingSampler = upstreamStageInstruments.createSampler(active = true)

  def started(): Unit =
    sampler.sample()

  def completed(demandElements: Long): Unit = {
    if (sampler.isSampled) {
      // Demand scales with the elements requested per sampled call: a sampler count of 10 with
      // demandElements 4 marks 40.
      demand.mark(sampler.count * demandElements)
      demandProcessingTime.record(Timestamp.now() - sampler.timestamp)
    }
  }

  def destroy(): Unit = registered.destroy()
}
