/*
 * Builds the instrument holders for instrumented streams, stages, connections and input and output
 * boundaries. Each holder wraps a registered object that carries one identity for each report-by
 * entry. When exactly one identity exists and it is not destroyable, the registered object is
 * memoized in a concurrent TrieMap keyed by that identity, so repeated materializations share it;
 * otherwise a fresh one is built on every call. Stage identities derive from the stream
 * instruments, and connection and boundary identities derive from the downstream stage
 * instruments, so creation runs stream, then stage, then connection or boundary.
 */
package cinnamon.akka.stream

import com.calvotor.cinnamon.meta._
import com.calvotor.cinnamon.backend.Backends

/** INTERNAL API */
final class AkkaStreamInstruments(meta: AkkaStreamMeta, backends: Backends, stopwatches: Boolean) {

  /**
   * Each cache maps a single non-destroyable identity to its registered instruments, so calls that
   * resolve to an equal identity share one registered object; only this class touches these maps,
   * and it only adds entries.
   */
  private[this] val streamInstrumentsCache = collection.concurrent.TrieMap.empty[Identity, RegisteredStreamInstruments]
  private[this] val stageInstrumentsCache = collection.concurrent.TrieMap.empty[Identity, RegisteredStageInstruments]
  private[this] val connectionInstrumentsCache = collection.concurrent.TrieMap.empty[Identity, RegisteredConnectionInstruments]
  private[this] val inputBoundaryInstrumentsCache = collection.concurrent.TrieMap.empty[Identity, RegisteredInputBoundaryInstruments]
  private[this] val outputBoundaryInstrumentsCache = collection.concurrent.TrieMap.empty[Identity, RegisteredOutputBoundaryInstruments]

  /** Create a `StreamInstruments` instance, or null when there is nothing to report by. The `StreamInstruments`
   *  encapsulates one {{{StreamIdentity}}} per configured report-by. A single non-destroyable identity is shared
   *  through a cache.
   */
  def createStreamInstruments(settings: AkkaStreamSettings): StreamInstruments = {
    // A null settings object or an empty report-by list means the stream is not instrumented, and
    // the caller gets null instead of instruments.
    if (settings == null || settings.reportBy.isEmpty) {
      null
    } else {
      // Only the case of exactly one non-destroyable report-by is cached; for example, one entry
      // named "default" with destroyable false yields one StreamIdentity, and a later call with
      // the same name and tags reuses the cached registered instruments.
      val registered = if (settings.reportBy.size == 1 && !settings.reportBy.head.destroyable) {
        val identity = meta.StreamIdentity(settings.reportBy.head.name, destroyable = false, tags = settings.tags)
        if (streamInstrumentsCache.contains(identity))
          streamInstrumentsCache(identity)
        else
          // The by-name value is built only when the identity is still absent, so the contains
          // check above just reads an existing entry without going through the update path.
          streamInstrumentsCache.getOrElseUpdate(identity,
            new RegisteredStreamInstruments(java.util.Collections.singletonList(identity), meta, backends, settings.flows, stopwatches))
      } else {
        // Several report-bys, or a destroyable one, get a fresh registered object on every call,
        // with one identity per report-by in list order; two entries give a list of two
        // StreamIdentity values.
        val identities = new java.util.ArrayList[Identity](settings.reportBy.size)
        settings.reportBy.foreach(r => identities.add(meta.StreamIdentity(r.name, r.destroyable, tags = settings.tags)))
        new RegisteredStreamInstruments(identities, meta, backends, settings.flows, stopwatches)
      }

      // The wrapper is always new, even when its registered part comes from the cache, and it
      // pairs that part with these particular settings.
      new StreamInstruments(settings = settings, registered = registered)
    }
  }

  /** Create a `StageInstruments` instance. The `StageInstruments` encapsulates one {{{OperatorIdentity}}} per
   *  identity of the enclosing `StreamInstruments`. A single non-destroyable identity is shared through a cache.
   */
  def createStageInstruments(stageName: String, inCount: Int, outCount: Int, streamInstruments: StreamInstruments): StageInstruments = {
    val streamIdentities = streamInstruments.identities
    // As in the stream case, stage identities map one-to-one from the stream identities, and only
    // a single non-destroyable stream identity leads to a shared cache entry keyed by stage name
    // plus that identity.
    val registered = if (streamIdentities.size == 1 && !streamIdentities.get(0).isDestroyable) {
      val identity = meta.OperatorIdentity(stageName, streamIdentities.get(0))
      if (stageInstrumentsCache.contains(identity))
        stageInstrumentsCache(identity)
      else
        stageInstrumentsCache.getOrElseUpdate(identity,
          new RegisteredStageInstruments(java.util.Collections.singletonList(identity), stageName, inCount, outCount, streamInstruments, meta, backends))
    } else {
      val identities = new java.util.ArrayList[Identity](streamIdentities.size)
      for (i <- 0 until streamIdentities.size)
        identities.add(meta.OperatorIdentity(stageName, streamIdentities.get(i)))
      new RegisteredStageInstruments(identities, stageName, inCount, outCount, streamInstruments, meta, backends)
    }

    new StageInstruments(streamInstruments = streamInstruments, registered = registered)
  }

  /** Create a `ConnectionInstruments` instance, or null when connections are not enabled for the downstream stage.
   *  It encapsulates one {{{ConnectionIdentity}}} per identity of the downstream `StageInstruments`.
   */
  def createConnectionInstruments(upstreamStageInstruments: StageInstruments, downstreamStageInstruments: StageInstruments): ConnectionInstruments = {
    // The connections flag is read from the downstream stage's settings; when it is off, null is
    // returned and nothing is registered.
    if (!downstreamStageInstruments.settings.connections) null
    else {
      val downstreamIdentities = downstreamStageInstruments.identities
      val registered = if (downstreamIdentities.size == 1 && !downstreamIdentities.get(0).isDestroyable) {
        // The key combines the upstream stage name with the downstream identity, so two different
        // upstream stages that feed the same downstream stage get separate cached entries.
        val identity = meta.ConnectionIdentity(upstreamStageInstruments.stageName, downstreamIdentities.get(0))
        if (connectionInstrumentsCache.contains(identity))
          connectionInstrumentsCache(identity)
        else
          connectionInstrumentsCache.getOrElseUpdate(identity,
            new RegisteredConnectionInstruments(
              java.util.Collections.singletonList(identity), upstreamStageInstruments, downstreamStageInstruments, meta, backends
            ))
      } else {
        val identities = new java.util.ArrayList[Identity](downstreamIdentities.size)
        for (i <- 0 until downstreamIdentities.size)
          identities.add(meta.ConnectionIdentity(upstreamStageInstruments.stageName, downstreamIdentities.get(i)))
        new RegisteredConnectionInstruments(
          identities, upstreamStageInstruments, downstreamStageInstruments, meta, backends
        )
      }

      new ConnectionInstruments(
        upstreamStageInstruments   = upstreamStageInstruments,
        downstreamStageInstruments = downstreamStageInstruments,
        registered                 = registered
      )
    }
  }

  /**
   * Follows the same caching scheme as connections, keyed by upstream stage name and downstream
   * identity, and returns null when the downstream stage has boundaries disabled.
   */
  def createInputBoundaryInstruments(upstreamStageInstruments: StageInstruments, downstreamStageInstruments: StageInstruments): InputBoundaryInstruments = {
    if (!downstreamStageInstruments.settings.boundaries) null
    else {
      val downstreamIdentities = downstreamStageInstruments.identities
      val registered = if (downstreamIdentities.size == 1 && !downstreamIdentities.get(0).isDestroyable) {
        val identity = meta.BoundaryIdentity(upstreamStageInstruments.stageName, downstreamIdentities.get(0))
        if (inputBoundaryInstrumentsCache.contains(identity))
          inputBoundaryInstrumentsCache(identity)
        else
          inputBoundaryInstrumentsCache.getOrElseUpdate(identity,
            new RegisteredInputBoundaryInstruments(
              java.util.Collections.singletonList(identity), upstreamStageInstruments, downstreamStageInstruments, meta, backends
            ))
      } else {
        val identities = new java.util.ArrayList[Identity](downstreamIdentities.size)
        for (i <- 0 until downstreamIdentities.size)
          identities.add(meta.BoundaryIdentity(upstreamStageInstruments.stageName, downstreamIdentities.get(i)))
        new RegisteredInputBoundaryInstruments(
          identities, upstreamStageInstruments, downstreamStageInstruments, meta, backends
        )
      }

      new InputBoundaryInstruments(
        upstreamStageInstruments   = upstreamStageInstruments,
        downstreamStageInstruments = downstreamStageInstruments,
        registered                 = registered
      )
    }
  }

  /**
   * Unlike the input side, the enable check reads the upstream stage's settings and requires both
   * boundaries and demand, while the identities still come from the downstream stage.
   */
  def createOutputBoundaryInstruments(upstreamStageInstruments: StageInstruments, downstreamStageInstruments: StageInstruments): OutputBoundaryInstruments = {
    // demand is only monitored together with boundaries
    if (!upstreamStageInstruments.settings.boundaries || !upstreamStageInstruments.settings.demand) null
    else {
      val downstreamIdentities = downstreamStageInstruments.identities
      val registered = if (downstreamIdentities.size == 1 && !downstreamIdentities.get(0).isDestroyable) {
        val identity = meta.BoundaryIdentity(upstreamStageInstruments.stageName, downstreamIdentities.get(0))
        if (outputBoundaryInstrumentsCache.contains(identity))
          outputBoundaryInstrumentsCache(identity)
        else
          // This cache is separate from the input boundary cache, so an input boundary and an
          // output boundary with equal BoundaryIdentity keys keep distinct registered objects.
          outputBoundaryInstrumentsCache.getOrElseUpdate(identity,
            new RegisteredOutputBoundaryInstruments(
              java.util.Collections.singletonList(identity), upstreamStageInstruments, downstreamStageInstruments, meta, backends
            ))
      } else {
        val identities = new java.util.ArrayList[Identity](downstreamIdentities.size)
        for (i <- 0 until downstreamIdentities.size)
          identities.add(meta.BoundaryIdentity(upstreamStageInstruments.stageName, downstreamIdentities.get(i)))
        new RegisteredOutputBoundaryInstruments(
          identities, upstreamStageInstruments, downstreamStageInstruments, meta, backends
        )
      }

      new OutputBoundaryInstruments(
        upstreamStageInstruments   = upstreamStageInstruments,
        downstreamStageInstruments = downstreamStageInstruments,
        registered                 = registered
      )
    }
  }

}
