/*
 * Creates the throughput rate and processing-time recorder for an input boundary from the
 * backends' metric factory for its identities. Both handles are created once at construction and
 * destroyed together by destroy.
 */
package cinnamon.akka.stream

import java.util
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{ MetricFactory, Rate, Recorder }

final class RegisteredInputBoundaryInstruments(
    val identities:                util.List[Identity],
    upstreamStageInstruments:      StageInstruments,
    downstreamStageInstruments:    StageInstruments,
    meta:                          AkkaStreamMeta,
    backends:                      Backends) {
  import meta._

  private val metrics: MetricFactory =
    // One identity uses the single-identity factory; every other size, including empty, uses the
    // list form.
    if (identities.size == 1) backends.metricsFor(identities.get(0))
    else backends.metricsFor(identities)

  val throughput: Rate =
    metrics.createRate(BoundaryDescriptor.Throughput)

  val processingTime: Recorder =
    metrics.createRecorder(BoundaryDescriptor.ProcessingTime)

  def destroy(): Unit = {
    throughput.destroy()
    processingTime.destroy()
  }
}
