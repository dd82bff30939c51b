// Stand-in for the product's sampler: samples at most `limit` events per `period`, counting them all.
package cinnamon.sampling

import cinnamon.time.Timestamp
import com.typesafe.config.Config

/**
 * Not thread-safe: one sampler serves one operator, which runs on one thread at a time. After
 * `sample()`, `isSampled` says whether that event was sampled; if it was, `timestamp` is when and
 * `count` is how many events there were since the last sample, this one included.
 */
final class RateLimitingSampler(limit: Long, periodNanos: Long) {
  private var periodStart = Timestamp.now()
  private var sampledInPeriod = 0L
  private var events = 0L

  var isSampled: Boolean = false
  var timestamp: Long = 0L
  var count: Long = 0L

  def sample(): Boolean = {
    events += 1
    val now = Timestamp.now()
    if (now - periodStart >= periodNanos) {
      periodStart = now
      sampledInPeriod = 0
    }
    isSampled = sampledInPeriod < limit
    if (isSampled) {
      sampledInPeriod += 1
      timestamp = now
      count = events
      events = 0
    }
    isSampled
  }
}

object RateLimitingSampler {
  trait SamplerCreator {
    def create(): RateLimitingSampler
  }

  /** Never samples. */
  val NEVER: RateLimitingSampler = new RateLimitingSampler(0, Long.MaxValue)

  /** Reads `limit` (samples) and `period` (a duration) from the sampling block. */
  def creator(config: Config): SamplerCreator = {
    val limit = config.getLong("limit")
    val period = config.getDuration("period").toNanos
    () => new RateLimitingSampler(limit, period)
  }
}
