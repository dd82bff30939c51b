// Stand-in for the product's stopwatches: named timers that travel with an element, and that
// accrue active time while their set is current on a thread.
package com.calvotor.cinnamon.stopwatch

object Timekeeper {

  /** A timer started at `startTime` for a sample of `sampling` events. */
  final class StopwatchTimer(val startTime: Long, val sampling: Long, recordActiveTime: Boolean) {
    private var accrued = 0L
    private var running = false
    private var resumedAt = 0L

    private[stopwatch] def resume(now: Long): Unit =
      if (recordActiveTime) {
        running = true
        resumedAt = now
      }

    private[stopwatch] def suspend(now: Long): Unit =
      if (running) {
        running = false
        accrued += now - resumedAt
      }

    /** How long its set was current on a thread, up to `completed`; 0 when not recording active time. */
    def activeTime(completed: Long): Long = if (running) accrued + completed - resumedAt else accrued
  }

  object StopwatchTimer {
    /** Stands for an element that was not sampled. */
    val empty: StopwatchTimer = new StopwatchTimer(0L, 0L, recordActiveTime = false)
  }

  /** An immutable set of timers by name. */
  final class Stopwatches private (timers: Map[String, StopwatchTimer]) {
    def contains(name: String): Boolean = timers.contains(name)

    def add(name: String, startTime: Long, count: Long, recordActiveTime: Boolean): Stopwatches =
      new Stopwatches(timers.updated(name, new StopwatchTimer(startTime, count, recordActiveTime)))

    def addEmpty(name: String): Stopwatches = new Stopwatches(timers.updated(name, StopwatchTimer.empty))

    def get(name: String): StopwatchTimer = timers.getOrElse(name, null)

    def remove(name: String): Stopwatches = new Stopwatches(timers - name)

    private[cinnamon] def resume(now: Long): Unit = timers.values.foreach(_.resume(now))

    private[cinnamon] def suspend(now: Long): Unit = timers.values.foreach(_.suspend(now))
  }

  object Stopwatches {
    val empty: Stopwatches = new Stopwatches(Map.empty)
  }
}
