// Stand-in for the product's Akka timekeeper: the current set of stopwatches of each thread.
package com.calvotor.cinnamon.akka

import cinnamon.time.Timestamp
import com.calvotor.cinnamon.stopwatch.Timekeeper.{ StopwatchTimer, Stopwatches }

object Stopwatch {

  class DefaultTimekeeper(val isEnabled: Boolean) {
    private val current = ThreadLocal.withInitial[Stopwatches](() => Stopwatches.empty)

    /** Makes `next` current: the timers of the set it replaces stop accruing, its own start. */
    private def replace(next: Stopwatches): Stopwatches = {
      val now = Timestamp.now()
      val previous = current.get
      previous.suspend(now)
      next.resume(now)
      current.set(next)
      previous
    }

    /** Takes the current set and leaves none. */
    def suspendStopwatches(): Stopwatches = replace(Stopwatches.empty)

    def resumeStopwatches(stopwatches: Stopwatches): Unit = replace(stopwatches)

    /** The current set's timer of that name, or null; `remove` takes it out of the set. */
    def get(name: String, remove: Boolean): StopwatchTimer = {
      val timer = current.get.get(name)
      if (remove && (timer ne null)) current.set(current.get.remove(name))
      timer
    }

    def isActive(name: String): Boolean = current.get.contains(name)

    def add(name: String, startTime: Long, count: Long, recordActiveTime: Boolean): Unit =
      replace(current.get.add(name, startTime, count, recordActiveTime))

    def addEmpty(name: String): Unit = current.set(current.get.addEmpty(name))

    def recordActiveTime(): Boolean = isEnabled
  }

  /** Disabled: the instrumentation calls none of it. */
  val EmptyDefaultTimekeeper: DefaultTimekeeper = new DefaultTimekeeper(isEnabled = false)
}
