// Stand-in for the product's backend API: metrics and events for one identity or several.
package com.calvotor.cinnamon.backend

import cinnamon.akka.EventData
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }
import com.calvotor.cinnamon.metric.MetricFactory

trait ErrorEvent {
  def fire(data: EventData): Unit
  def destroy(): Unit
}

trait EventFactory {
  def createError(descriptor: Descriptor): ErrorEvent
}

/** The instruments made for a list of identities record to each of them. */
trait Backends {
  def metricsFor(identity: Identity): MetricFactory
  def metricsFor(identities: java.util.List[Identity]): MetricFactory
  def eventsFor(identity: Identity): EventFactory
  def eventsFor(identities: java.util.List[Identity]): EventFactory
}
