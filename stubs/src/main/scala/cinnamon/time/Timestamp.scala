// Stand-in for the product's clock: monotonic nanoseconds.
package cinnamon.time

object Timestamp {
  def now(): Long = System.nanoTime()
}
