// Stand-in for the product's metric API: the instruments that the backends make and keep.
package com.calvotor.cinnamon.metric

import com.calvotor.cinnamon.meta.Descriptor

trait Counter {
  def increment(): Unit
  def decrement(): Unit
  def destroy(): Unit
}

trait Rate {
  def mark(count: Long): Unit
  def destroy(): Unit
}

object Rate {
  /** Records nothing. */
  val NONE: Rate = new Rate {
    override def mark(count: Long): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait Recorder {
  def record(value: Long): Unit
  def destroy(): Unit
}

object Recorder {
  /** Records nothing. */
  val NONE: Recorder = new Recorder {
    override def record(value: Long): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait MetricFactory {
  def createCounter(descriptor: Descriptor): Counter
  def createRate(descriptor: Descriptor): Rate
  def createRecorder(descriptor: Descriptor): Recorder
}
