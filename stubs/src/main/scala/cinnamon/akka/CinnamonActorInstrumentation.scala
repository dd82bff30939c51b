// Stand-in for the product's actor telemetry: one per actor system whose config turns stopwatches
// on, sharing its metadata, logging, backends and timekeeper with the stream instrumentation.
package cinnamon.akka

import akka.actor.{ ActorSystem, ExtendedActorSystem, Extension, ExtensionId }
import cinnamon.backend.CinnamonBackends
import cinnamon.core.akka.AkkaLoggingProvider
import com.calvotor.cinnamon.akka.Stopwatch
import com.calvotor.cinnamon.meta.CinnamonMeta

final class CinnamonActorInstrumentation(system: ActorSystem) extends Extension {
  val cinnamonMeta: CinnamonMeta = CinnamonMeta.fromConfig(system.settings.config)
  val akkaMeta = new AkkaMeta(system.settings.config, system.name, cinnamonMeta)
  val logging = new AkkaLoggingProvider(system.eventStream)
  val backends: CinnamonBackends = new CinnamonBackends(cinnamonMeta, system.settings.config, logging).start()
  system.registerOnTermination(CinnamonBackends.shutdown(backends))
  val timekeeper = new Stopwatch.DefaultTimekeeper(isEnabled = true)
}

object CinnamonActorInstrumentation extends ExtensionId[CinnamonActorInstrumentation] {
  /** Null unless `cinnamon.stopwatch.enabled` is on. */
  def getFrom(system: ActorSystem): CinnamonActorInstrumentation = {
    val config = system.settings.config
    if (config.hasPath("cinnamon.stopwatch.enabled") && config.getBoolean("cinnamon.stopwatch.enabled")) apply(system)
    else null
  }

  override def createExtension(system: ExtendedActorSystem): CinnamonActorInstrumentation =
    new CinnamonActorInstrumentation(system)
}
