/*
 * Attaches telemetry instruments to Akka Streams as they are materialized, then updates those
 * instruments from the graph interpreter's pull, push, boundary, buffer, failure and finalize
 * callbacks. materializeStarted or subMaterializeStarted returns a MaterializationContext, which
 * is passed to the stage and boundary callbacks and closed by materializeCompleted. Stage
 * instruments are attached to each GraphStageLogic through stageMetadata, and connection
 * instruments to each Connection through connectionMetadata. Runtime events use the connection
 * instruments when there are any and otherwise fall back to the stage instruments. Each started or
 * scheduled callback returns the previously active Stopwatches as its context, and the matching
 * completed callback restores them, so these callbacks must be paired.
 */
package cinnamon.akka.stream

import akka.actor.ActorSystem
import akka.stream.cinnamon.AccessGraphStageLogic
import akka.alias.stream.impl.fusing.GraphInterpreter.Connection
import akka.stream.stage.GraphStageLogic
import akka.stream.{ Attributes, ClosedShape, Graph, Materializer }
import cinnamon.akka._
import cinnamon.backend.CinnamonBackends
import cinnamon.core.LazyThreadLocal
import cinnamon.core.akka.AkkaLoggingProvider
import cinnamon.core.LazyThreadLocal.LazyThreadLocalValue
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation.EMPTY_CONTEXT
import cinnamon.instrument.akka.stream._
import cinnamon.sampling.RateLimitingSampler
import com.calvotor.cinnamon.akka.Stopwatch
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }
import com.calvotor.cinnamon.meta.CinnamonMeta
import com.calvotor.cinnamon.stopwatch.Timekeeper.{ StopwatchTimer, Stopwatches }
import org.reactivestreams.Publisher
import scala.collection.immutable.Seq
import scala.collection.mutable

object CinnamonAkkaStreamInstrumentation {

  def create(system: ActorSystem, stageMetadata: StageMetadata, connectionMetadata: ConnectionMetadata): CinnamonAkkaStreamInstrumentation =
    new CinnamonAkkaStreamInstrumentation(system, stageMetadata, connectionMetadata)

  /**
   * Looks for an AkkaStreamEnsemble on the materializer first and returns every instance it holds.
   * Otherwise it looks for a single instance directly; a null lookup becomes an empty Seq through
   * Option.
   */
  def getAllFrom(materializer: Materializer): Seq[CinnamonAkkaStreamInstrumentation] = {
    import cinnamon.compat.CollectionConverters._
    Option(AkkaStreamInstrumentation.access[AkkaStreamEnsemble](materializer, classOf[AkkaStreamEnsemble])) match {
      case Some(ensemble) =>
        ensemble.getAll(classOf[CinnamonAkkaStreamInstrumentation]).asInstanceOf[java.util.List[CinnamonAkkaStreamInstrumentation]].asScala.toSeq
      case None =>
        Option(AkkaStreamInstrumentation.access[CinnamonAkkaStreamInstrumentation](materializer, classOf[CinnamonAkkaStreamInstrumentation])).toSeq
    }
  }

  /**
   * Returns null, not an empty value, when nothing was found, so callers must check the result.
   */
  def getFrom(materializer: Materializer): CinnamonAkkaStreamInstrumentation =
    getAllFrom(materializer).headOption.orNull

  object MaterializationContext {
    def apply(configuration: AkkaStreamConfiguration, instruments: AkkaStreamInstruments, runnable: Graph[ClosedShape, _], islandNamePrefix: String): MaterializationContext =
      // A top-level stream has no superstream, so superstreamSettings is null.
      new MaterializationContext(configuration.settings(runnable, islandNamePrefix), null, configuration, instruments)

    def substream(configuration: AkkaStreamConfiguration, instruments: AkkaStreamInstruments, streamSettings: AkkaStreamSettings, stageName: String, runnable: Graph[ClosedShape, _], islandNamePrefix: String): MaterializationContext =
      // A substream gets its own settings derived from the parent's settings and the spawning
      // stage's name, and keeps the parent settings for the fallback in
      // getOrCreateStreamInstruments.
      new MaterializationContext(configuration.substreamSettings(streamSettings, stageName, runnable, islandNamePrefix), streamSettings, configuration, instruments)

    def none(configuration: AkkaStreamConfiguration, instruments: AkkaStreamInstruments): MaterializationContext =
      // Both settings are null here, so stages in this context get instruments only if
      // partialSettings selects them.
      new MaterializationContext(null, null, configuration, instruments)
  }

  /**
   * Per-materialization state, shared by the stage, boundary and completion callbacks of one
   * materialize pass.
   */
  final class MaterializationContext(val streamSettings: AkkaStreamSettings, superstreamSettings: AkkaStreamSettings, configuration: AkkaStreamConfiguration, instruments: AkkaStreamInstruments) {
    /**
     * The result may be null; createStageInstruments and completed both check for null before
     * using it.
     */
    val streamInstruments: StreamInstruments = instruments.createStreamInstruments(streamSettings)
    /**
     * Null unless partial instrumentation is configured. Stages whose partial settings share the
     * same instrumented key share one StreamInstruments.
     */
    val partialStreamInstruments: mutable.Map[CinnamonAttributes.Instrumented, StreamInstruments] =
      if (configuration.partial) mutable.Map.empty else null
    /**
     * Filled by outputBoundaryMaterialized and read by inputBoundaryMaterialized to pair the two
     * sides of an island boundary through their shared Publisher.
     */
    val boundaries: mutable.Map[Publisher[_], GraphStageLogic] = mutable.Map.empty

    def getOrCreateStreamInstruments(logic: GraphStageLogic, islandName: String): StreamInstruments = {
      // The instrumented attribute comes from this stream's settings, then from the superstream's
      // settings, and is otherwise null.
      val instrumentedAttribute =
        if (streamSettings != null) streamSettings.instrumented
        else if (superstreamSettings != null) superstreamSettings.instrumented
        else null
      val partial = configuration.partialSettings(logic, instrumentedAttribute, islandName)
      // A non-null partial result means this stage is instrumented on its own terms, so it gets
      // the per-key partial instruments rather than the whole-stream ones.
      if (partial ne null)
        partialStreamInstruments.getOrElseUpdate(partial.instrumented, instruments.createStreamInstruments(partial))
      else
        streamInstruments
    }

    /**
     * Marks the new stage instruments as materialized right away, and returns null when no stream
     * instruments apply, which leaves the stage uninstrumented.
     */
    def createStageInstruments(logic: GraphStageLogic, islandName: String): StageInstruments = {
      val streamInstruments = getOrCreateStreamInstruments(logic, islandName)
      if (streamInstruments ne null) {
        val stageName = configuration.stageName(logic, islandName)
        val stageInstruments = instruments.createStageInstruments(stageName, logic.inCount, logic.outCount, streamInstruments)
        stageInstruments.materialized()
        stageInstruments
      } else null
    }

    /**
     * Runs after every stage in the pass has been materialized, so stream-level materialization is
     * recorded last, for the main and any partial instruments.
     */
    def completed(): Unit = {
      if (streamInstruments ne null) streamInstruments.materialized()
      if (partialStreamInstruments ne null) partialStreamInstruments.values.foreach(_.materialized())
    }
  }
}

class CinnamonAkkaStreamInstrumentation(system: ActorSystem, stageMetadata: StageMetadata, connectionMetadata: ConnectionMetadata) extends AkkaStreamInstrumentation {
  import CinnamonAkkaStreamInstrumentation.MaterializationContext

  /**
   * Null when the actor instrumentation is absent; the fromActorInstrumentation fallbacks below
   * cover that case.
   */
  val actorInstrumentation: CinnamonActorInstrumentation = CinnamonActorInstrumentation.getFrom(system)

  /**
   * orElseCreate is by-name, so the fallback component is built only when there is no actor
   * instrumentation to share.
   */
  def fromActorInstrumentation[T](getFrom: CinnamonActorInstrumentation ⇒ T, orElseCreate: ⇒ T): T =
    if (actorInstrumentation ne null) getFrom(actorInstrumentation) else orElseCreate

  val config = system.settings.config
  val cinnamonMeta = fromActorInstrumentation(_.cinnamonMeta, CinnamonMeta.fromConfig(config))
  val akkaMeta = fromActorInstrumentation(_.akkaMeta, new AkkaMeta(config, system.name, cinnamonMeta))
  val akkaStreamMeta = new AkkaStreamMeta(config, akkaMeta)

  val logging: LoggingProvider = fromActorInstrumentation(_.logging, new AkkaLoggingProvider(system.eventStream))
  val log: Logger = logging.get(getClass)

  /**
   * Backends borrowed from the actor instrumentation are already started; only ones created here
   * are started here.
   */
  val backends: CinnamonBackends = fromActorInstrumentation(_.backends, new CinnamonBackends(cinnamonMeta, config, logging).start())
  if (actorInstrumentation eq null) // own backends, only then need to shutdown them too
    system.registerOnTermination(CinnamonBackends.shutdown(backends))

  val configuration: AkkaStreamConfiguration = {
    val configuration = AkkaStreamConfiguration(config, logging)
    // Warns once at construction when the configuration may need call-site lookups, unless that
    // warning is suppressed.
    if (configuration.callSiteLookups && !configuration.suppressCallSiteWarnings)
      system.log.warning("Telemetry Akka streams configuration requires potential call-site lookups.\n  Please see: https://docs.example/telemetry/2.14.x/project/migration.html")
    configuration
  }

  /**
   * Without actor instrumentation an empty timekeeper is used, and stopwatchesEnabled follows from
   * whichever timekeeper is chosen.
   */
  val timekeeper: Stopwatch.DefaultTimekeeper = fromActorInstrumentation(_.timekeeper, Stopwatch.EmptyDefaultTimekeeper)
  val stopwatchesEnabled: Boolean = timekeeper.isEnabled
  /**
   * Per-thread slot for the stopwatches displaced by activateStopwatches, so that a later restore
   * or deactivate can put them back.
   */
  val restoreStopwatches = new LazyThreadLocal[Stopwatches]

  /**
   * The setting is honoured only when stopwatches are on. For example, a true setting with
   * stopwatches disabled logs a warning and yields false.
   */
  val asyncProcessingTime: Boolean = {
    val apt = config.getBoolean("cinnamon.akka.stream.metrics.async-processing-time")
    if (apt && !stopwatchesEnabled)
      system.log.warning("Stream async processing time enabled, but Stopwatches are disabled")
    apt && stopwatchesEnabled
  }

  /**
   * One-shot guard, so the flow-time warning in stageMaterialized is logged once for this
   * instrumentation, not once per stage.
   */
  @volatile private var alreadyChecked = false

  val instruments = new AkkaStreamInstruments(akkaStreamMeta, backends, stopwatchesEnabled)

  override def materializeStarted(runnable: Graph[ClosedShape, _], initialAttributes: Attributes, islandNamePrefix: String): AnyRef =
    MaterializationContext(configuration, instruments, runnable, islandNamePrefix)

  override def subMaterializeStarted(activeStage: GraphStageLogic, runnable: Graph[ClosedShape, _], initialAttributes: Attributes, islandNamePrefix: String): AnyRef =
    // A substream inherits settings and a stage name only when the stage that spawned it was
    // itself instrumented; otherwise it gets an empty context.
    stageMetadata.extractFrom(activeStage) match {
      case stage: StageInstruments ⇒
        MaterializationContext.substream(configuration, instruments, stage.settings, stage.stageName, runnable, islandNamePrefix)
      case _ ⇒
        MaterializationContext.none(configuration, instruments)
    }

  override def stageMaterialized(logic: GraphStageLogic, islandName: String, materializeContext: AnyRef): Unit = {
    // stage is null for foreign contexts or uninstrumented stages, and null is still attached to
    // the logic.
    val stage = materializeContext match {
      case materialization: MaterializationContext ⇒
        materialization.createStageInstruments(logic, islandName)
      case _ ⇒ null
    }

    if ((stage ne null) && stage.settings.flows && !stopwatchesEnabled && !alreadyChecked) {
      alreadyChecked = true
      system.log.warning("Stream flow time enabled for stream [{}], but Stopwatches are disabled", stage.streamInstruments.streamName)
    }

    stageMetadata.attachTo(logic, stage)
  }

  override def connectionMaterialized(connection: Connection): Unit =
    // Connection instruments exist only when both ends are instrumented. The upstream stage is
    // marked as an edge when the downstream end is uninstrumented or belongs to different
    // StreamInstruments.
    stageMetadata.extractFrom(connection.outOwner) match {
      case outStage: StageInstruments ⇒
        stageMetadata.extractFrom(connection.inOwner) match {
          case inStage: StageInstruments ⇒
            connectionMetadata.attachTo(connection, instruments.createConnectionInstruments(outStage, inStage))
            if (outStage.streamInstruments ne inStage.streamInstruments)
              outStage.isEdge = true
          case _ ⇒ outStage.isEdge = true
        }
      case _ ⇒
    }

  override def inputBoundaryMaterialized(logic: GraphStageLogic, islandName: String, publisher: Publisher[_], materializeContext: AnyRef): Unit = {
    // The input side is materialized as a normal stage first, so that its instruments can be
    // extracted below.
    stageMaterialized(logic, islandName, materializeContext)
    materializeContext match {
      // Linking only happens if the output boundary with the same publisher was already recorded
      // in this same context; otherwise the input boundary stays unlinked.
      case context: MaterializationContext if context.boundaries.isDefinedAt(publisher) ⇒
        val outputBoundaryLogic = context.boundaries(publisher)
        stageMetadata.extractFrom(outputBoundaryLogic) match {
          case outStage: StageInstruments ⇒
            outStage.isOutputBoundary = true
            stageMetadata.extractFrom(logic) match {
              case inStage: StageInstruments ⇒
                // Each side is told about the other, so both directions of the boundary are
                // connected.
                outStage.outputBoundaryMaterialized(instruments, inStage)
                inStage.inputBoundaryMaterialized(instruments, outStage)
              case _ ⇒
            }
          case _ ⇒
        }
      case _ ⇒
    }
  }

  override def outputBoundaryMaterialized(logic: GraphStageLogic, islandName: String, publisher: Publisher[_], materializeContext: AnyRef): Unit = {
    stageMaterialized(logic, islandName, materializeContext)
    materializeContext match {
      case context: MaterializationContext ⇒
        // Records the publisher for the matching inputBoundaryMaterialized call to find.
        context.boundaries += (publisher -> logic)
      case _ ⇒
    }
  }

  override def materializeCompleted(startedContext: AnyRef): Unit = {
    startedContext match {
      case context: MaterializationContext ⇒
        context.completed()
      case _ ⇒
    }
  }

  override def elementPulled(connection: Connection): AnyRef = {
    // A pull is counted on the connection, or else on the downstream stage that issued it
    // (inOwner).
    connectionMetadata.extractFrom(connection) match {
      case connection: ConnectionInstruments ⇒
        connection.pulledUpstream()
      case _ ⇒
        stageMetadata.extractFrom(connection.inOwner) match {
          case stage: StageInstruments ⇒
            stage.pulledUpstream()
          case _ ⇒
        }
    }

    EMPTY_CONTEXT
  }

  /**
   * The pull is handled by the upstream stage (outOwner). The active stopwatches are cleared for
   * that work, and the displaced ones are returned as the context for processPullCompleted.
   */
  override def processPullStarted(connection: Connection, pulledContext: AnyRef): AnyRef = {
    connectionMetadata.extractFrom(connection) match {
      case connection: ConnectionInstruments ⇒
        connection.pullStarted()
      case _ ⇒
        stageMetadata.extractFrom(connection.outOwner) match {
          case stage: StageInstruments ⇒
            stage.pullStarted()
          case _ ⇒
        }
    }

    swapStopwatches(Stopwatches.empty)
  }

  override def processPullCompleted(connection: Connection, startedContext: AnyRef): Unit = {
    connectionMetadata.extractFrom(connection) match {
      case connection: ConnectionInstruments ⇒
        connection.pullCompleted()
      case _ ⇒
        stageMetadata.extractFrom(connection.outOwner) match {
          case stage: StageInstruments ⇒ stage.pullCompleted()
          case _ ⇒
        }
    }

    // Puts back the stopwatches that were active before processPullStarted.
    restoreStopwatches(startedContext)
  }

  override def elementPushed(connection: Connection, element: AnyRef): AnyRef = {
    // Counting the push on the upstream side also closes that stage's async timer, if one is
    // running. For example, when A pushes into B, B's timer starts in processPushStarted, and B's
    // own later push out ends it here.
    connectionMetadata.extractFrom(connection) match {
      case connection: ConnectionInstruments ⇒
        connection.pushedDownstream()
        pushCompletedWhenAsync(connection.upstreamStageInstruments)
      case _ ⇒
        stageMetadata.extractFrom(connection.outOwner) match {
          case stage: StageInstruments ⇒
            stage.pushedDownstream()
            pushCompletedWhenAsync(stage)
          case _ ⇒
        }
    }

    // The returned stopwatches travel with the element to processPushStarted. If the downstream
    // stage has flows enabled, a flow timer for its stream is ensured in them first.
    stageMetadata.extractFrom(connection.inOwner) match {
      case stage: StageInstruments if stage.settings.flows ⇒
        ensureFlowTimer(stage.streamInstruments)
      case _ ⇒
        getStopwatches
    }
  }

  override def processPushStarted(connection: Connection, element: AnyRef, pushedContext: AnyRef): AnyRef = {
    // Makes the element's stopwatches active while the downstream stage handles it, and keeps the
    // previous ones to return as the context.
    val stopwatches = swapStopwatches(pushedContext)

    connectionMetadata.extractFrom(connection) match {
      case conn: ConnectionInstruments ⇒
        // pushStarted yields the sampler that decides whether the async timer below records real
        // times or only an empty marker.
        val sampler = conn.pushStarted()
        ensureAsyncTimer(connection.inOwner, conn.downstreamStageInstruments, sampler)
      case _ ⇒
        stageMetadata.extractFrom(connection.inOwner) match {
          case stage: StageInstruments ⇒
            val sampler = stage.pushStarted()
            ensureAsyncTimer(connection.inOwner, stage, sampler)
          case _ ⇒
        }
    }

    stopwatches
  }

  override def processPushCompleted(connection: Connection, startedContext: AnyRef): Unit = {
    // The stage fallback skips stages with async time enabled, because pushCompletedWhenAsync
    // records those when the stage itself pushes.
    connectionMetadata.extractFrom(connection) match {
      case connection: ConnectionInstruments ⇒
        connection.pushCompleted(flowTimer(connection))
      case _ ⇒
        stageMetadata.extractFrom(connection.inOwner) match {
          case stage: StageInstruments if !stage.asyncTimeEnabled ⇒
            stage.pushCompleted(flowTimer(stage))
          case _ ⇒
        }
    }

    restoreStopwatches(startedContext)
  }

  /**
   * Nothing is recorded when an element is grabbed.
   */
  override def elementGrabbed(connection: Connection, element: AnyRef, pushedContext: AnyRef): Unit = ()

  /**
   * Captures the current stopwatches so they travel with the async event to boundaryEventStarted.
   */
  override def boundaryEventScheduled(logic: GraphStageLogic, event: AnyRef): AnyRef = {
    getStopwatches
  }

  override def boundaryEventStarted(logic: GraphStageLogic, event: AnyRef, scheduledContext: AnyRef): AnyRef = {
    stageMetadata.extractFrom(logic) match {
      case stage: StageInstruments ⇒
        stage.boundaryStarted(event)
      case _ ⇒
    }

    // Activates the stopwatches captured at scheduling time and returns the displaced ones for
    // boundaryEventCompleted.
    swapStopwatches(scheduledContext)
  }

  override def boundaryEventCompleted(logic: GraphStageLogic, event: AnyRef, startedContext: AnyRef): Unit = {
    stageMetadata.extractFrom(logic) match {
      case stage: StageInstruments ⇒
        stage.boundaryCompleted(event)
      case _ ⇒
    }

    restoreStopwatches(startedContext)
  }

  /**
   * Stopwatches captured at enqueue are reactivated by bufferDequeued, so timing follows the
   * element through the buffer.
   */
  override def bufferEnqueued(element: AnyRef): AnyRef =
    getStopwatches

  override def bufferDequeued(element: AnyRef, enqueuedContext: AnyRef): Unit =
    activateStopwatches(enqueuedContext)

  /**
   * Completion, failure and cancellation events carry no context and record nothing in this class;
   * stage failures are handled by stageFailed instead.
   */
  override def connectionCompleted(connection: Connection): AnyRef =
    EMPTY_CONTEXT

  override def onUpstreamFinishStarted(connection: Connection, completedContext: AnyRef): AnyRef =
    EMPTY_CONTEXT

  override def onUpstreamFinishCompleted(connection: Connection, startedContext: AnyRef): Unit = ()

  override def stageFailed(logic: GraphStageLogic, ex: Throwable): Unit =
    // Any running async timer is closed before the failure is recorded, so the time measured so
    // far is not lost.
    stageMetadata.extractFrom(logic) match {
      case stage: StageInstruments ⇒
        pushCompletedWhenAsync(stage)
        stage.failed(ex)
      case _ ⇒
    }

  override def connectionFailed(connection: Connection, ex: Throwable): AnyRef =
    EMPTY_CONTEXT

  override def onUpstreamFailureStarted(connection: Connection, ex: Throwable, failedContext: AnyRef): AnyRef =
    EMPTY_CONTEXT

  override def onUpstreamFailureCompleted(connection: Connection, ex: Throwable, startedContext: AnyRef): Unit = ()

  override def connectionCanceled(connection: Connection, cause: Throwable): AnyRef =
    EMPTY_CONTEXT

  override def onDownstreamFinishStarted(connection: Connection, cause: Throwable, canceledContext: AnyRef): AnyRef =
    EMPTY_CONTEXT

  override def onDownstreamFinishCompleted(connection: Connection, cause: Throwable, startedContext: AnyRef): Unit = ()

  override def stageFinalized(logic: GraphStageLogic): Unit = {
    // destroy metrics for the stage's input connections
    val connections = AccessGraphStageLogic.connections(logic)
    // Only the first inCount slots are treated as inputs, so each connection is destroyed once, by
    // its downstream stage.
    var i = 0
    while (i < logic.inCount) {
      connectionMetadata.extractFrom(connections(i)) match {
        case c: ConnectionInstruments ⇒ c.destroy()
        case _ ⇒
      }
      i += 1
    }

    stageMetadata.extractFrom(logic) match {
      case stage: StageInstruments ⇒ stage.finalized()
      case _                       ⇒
    }
  }

  /**
   * Suspends and returns the active stopwatches; it is a no-op returning empty when stopwatches
   * are disabled.
   */
  def getStopwatches: Stopwatches =
    if (stopwatchesEnabled) timekeeper.suspendStopwatches() else Stopwatches.empty

  /**
   * Only a Stopwatches context is resumed; other contexts such as EMPTY_CONTEXT are ignored.
   */
  def setStopwatches(context: AnyRef): Unit =
    if (stopwatchesEnabled) context match {
      case stopwatches: Stopwatches ⇒ timekeeper.resumeStopwatches(stopwatches)
      case _                        ⇒
    }

  /**
   * Returns what was active before the context was installed, which the matching completed
   * callback hands back to restoreStopwatches.
   */
  def swapStopwatches(context: AnyRef): Stopwatches = {
    if (stopwatchesEnabled) {
      val stopwatches = getStopwatches
      setStopwatches(context)
      stopwatches
    } else Stopwatches.empty
  }

  /**
   * Any stopwatches saved by activateStopwatches are resumed and cleared first, then the context's
   * stopwatches are resumed.
   */
  def restoreStopwatches(context: AnyRef): Unit =
    if (stopwatchesEnabled) {
      deactivateStopwatches()
      setStopwatches(context)
    }

  // for buffers, which may need to reactivate stopwatches from when the element was enqueued
  def activateStopwatches(context: AnyRef): Unit =
    // Earlier saved stopwatches are resumed first, and the displaced ones are then saved in the
    // thread-local slot for the next restore.
    if (stopwatchesEnabled) {
      val restore = deactivateStopwatches()
      restore.set(swapStopwatches(context))
    }

  /**
   * Returns the thread-local slot, even when it is empty, so activateStopwatches can reuse it
   * without a second lookup.
   */
  def deactivateStopwatches(): LazyThreadLocalValue[Stopwatches] = {
    val restore = restoreStopwatches.getLazyValue
    if (restore.get ne null) {
      setStopwatches(restore.get)
      restore.remove()
    }
    restore
  }

  /**
   * Takes the currently active stopwatches and records active time into the stream's flow timer;
   * returns empty when stopwatches are disabled.
   */
  def ensureFlowTimer(instruments: StreamInstruments): Stopwatches =
    if (stopwatchesEnabled)
      instruments.ensureFlowTimer(getStopwatches, timekeeper.recordActiveTime())
    else Stopwatches.empty

  /**
   * The flow timer of a connection is the flow timer of its downstream stage.
   */
  def flowTimer(instruments: ConnectionInstruments): StopwatchTimer =
    if (stopwatchesEnabled) flowTimer(instruments.downstreamStageInstruments) else null

  /**
   * Null unless stopwatches are enabled and the stage's settings have flows on; the timer is keyed
   * by the unique stream name.
   */
  def flowTimer(instruments: StageInstruments): StopwatchTimer = {
    if (stopwatchesEnabled) {
      if (instruments.settings.flows)
        timekeeper.get(instruments.streamInstruments.uniqueStreamName, false)
      else null
    } else null
  }

  /**
   * The first push into an async stage that has outputs switches async time on while its state is
   * still unknown. A stopwatch named after the stage is then started unless one is already active:
   * with the sampler's timestamp and count when sampled, or else as an empty marker.
   */
  def ensureAsyncTimer(logic: GraphStageLogic, instruments: StageInstruments, sampler: RateLimitingSampler): Unit = {
    if (asyncProcessingTime) {
      import instruments.{ uniqueStageName ⇒ name }

      // enable async time while it is still unknown for an async stage with outputs
      if (instruments.asyncTimeUnknown && stageMetadata.isAsync(logic) && logic.outCount > 0) {
        instruments.enableAsyncTime()
      }

      if (instruments.asyncTimeEnabled && !timekeeper.isActive(name)) {
        if (sampler.isSampled) {
          timekeeper.add(name, sampler.timestamp, sampler.count, false)
        } else timekeeper.addEmpty(name)
      }
    }
  }

  /**
   * Fetches the stage's async stopwatch, where the empty timer means unsampled and is skipped. A
   * null result means the timer started in ensureAsyncTimer did not reach this point, so async
   * time is disabled, and processPushCompleted records this stage's time from then on.
   */
  def pushCompletedWhenAsync(instruments: StageInstruments): Unit = {
    if (asyncProcessingTime && instruments.asyncTimeEnabled) {
      val stopwatch = timekeeper.get(instruments.uniqueStageName, true)
      if (stopwatch ne null) {
        if (stopwatch ne StopwatchTimer.empty) // the empty timer means not sampled
          instruments.pushCompleted(stopwatch.sampling, stopwatch.startTime, flowTimer(instruments))
      } else {
        log.warn(s"Cannot record async processing time for stream operator [${instruments.stageName}]. " +
          "A stopwatch was expected, so this indicates a context propagation disconnect. " +
          "Reverting to recording regular processing time for this operator.")
        instruments.disableAsyncTime()
      }
    }
  }
}
