package com.calvotor.cinnamon.akka.stream

import cinnamon.compat.CollectionConverters._
import akka.stream._
import akka.stream.scaladsl._

/**
 * Extension methods and settings for instrumenting Akka Streams and accessing Cinnamon's
 * custom Akka Stream attributes.
 *
 * {{{
 * import com.calvotor.cinnamon.akka.stream.CinnamonAttributes._
 *
 * val runnableGraph = Source(1 to 10)
 *   .map(identity)
 *   .toMat(Sink.seq)(Keep.right)
 *   .withAttributes(instrumented(reportByName = true, tags = Map("stream-type" -> "ordered-sequence")))
 *
 * val runnableGraphWithExtensionMethod = Source(1 to 10)
 *   .map(identity)
 *   .toMat(Sink.seq)(Keep.right)
 *   .instrumented(reportByName = true, tags = Map("stream-type" -> "ordered-sequence"))
 *
 * }}}
 */
object CinnamonAttributes {

  import Attributes._

  /**
   * This is a plain class, not a case class, so equals and hashCode are reference-based: two
   * instances with identical settings are not equal. Keep the constructor, copy and toString field
   * lists in step.
   */
  final class Instrumented(
    val reportByName:     Boolean,
    val reportByInstance: Boolean,
    val name:             Option[String],
    val tags:             Map[String, String],
    val perOperator:      Boolean,
    val perConnection:    Boolean,
    val perBoundary:      Boolean,
    val perFlow:          Boolean,
    val substreams:       Boolean,
    val traceable:        Boolean
  ) extends Attribute {

    /**
     * These defaults match the default parameters of `instrumented`: per-operator and substreams
     * on, everything else off.
     */
    def this() = this(
      reportByName = false,
      reportByInstance = false,
      name = None,
      tags = Map.empty[String, String],
      perOperator = true,
      perConnection = false,
      perBoundary = false,
      perFlow = false,
      substreams = true,
      traceable = false
    )

    /**
     * Every with/without/set method goes through this private copy, so an Instrumented is never
     * changed in place and each call returns a new instance.
     */
    private def copy(
      reportByName:     Boolean = this.reportByName,
      reportByInstance: Boolean = this.reportByInstance,
      name:             Option[String] = this.name,
      tags:             Map[String, String] = this.tags,
      perOperator:      Boolean = this.perOperator,
      perConnection:    Boolean = this.perConnection,
      perBoundary:      Boolean = this.perBoundary,
      perFlow:          Boolean = this.perFlow,
      substreams:       Boolean = this.substreams,
      traceable:        Boolean = this.traceable
    ): Instrumented = new Instrumented(
      reportByName, reportByInstance, name, tags,
      perOperator, perConnection, perBoundary, perFlow,
      substreams, traceable
    )

    def withReportByName(): Instrumented =
      copy(reportByName = true)

    def withReportByName(name: String): Instrumented =
      // Option turns a null name into None, but reportByName is still set to true.
      copy(reportByName = true, name = Option(name))

    def withReportByInstance(): Instrumented =
      copy(reportByInstance = true)

    def withName(name: String): Instrumented =
      // Only the name is set here; unlike instrumentedWith, reportByName keeps its current value.
      // Option turns a null name into None.
      copy(name = Option(name))

    def withTags(tags: java.util.Map[String, String]): Instrumented =
      // asScala wraps the Java map and toMap builds an immutable Scala map from it, so later
      // changes to the caller's map are not seen.
      copy(tags = tags.asScala.toMap)

    def withPerOperator(): Instrumented =
      copy(perOperator = true)

    def withoutPerOperator(): Instrumented =
      copy(perOperator = false)

    def withPerOperator(enabled: Boolean): Instrumented =
      copy(perOperator = enabled)

    def withPerConnection(): Instrumented =
      copy(perConnection = true)

    def withoutPerConnection(): Instrumented =
      copy(perConnection = false)

    def withPerConnection(enabled: Boolean): Instrumented =
      copy(perConnection = enabled)

    def withPerBoundary(): Instrumented =
      copy(perBoundary = true)

    def withPerBoundary(enabled: Boolean): Instrumented =
      copy(perBoundary = enabled)

    def withPerFlow(): Instrumented =
      copy(perFlow = true)

    def withoutPerFlow(): Instrumented =
      copy(perFlow = false)

    def withPerFlow(enabled: Boolean): Instrumented =
      copy(perFlow = enabled)

    def withSubstreams(): Instrumented =
      copy(substreams = true)

    def withoutSubstreams(): Instrumented =
      copy(substreams = false)

    def withSubstreams(enabled: Boolean): Instrumented =
      copy(substreams = enabled)

    def setTraceable(): Instrumented =
      copy(traceable = true)

    def setTraceable(enabled: Boolean): Instrumented =
      copy(traceable = enabled)

    /**
     * The result holds only this single attribute.
     */
    def attributes(): Attributes =
      Attributes(this)

    /**
     * The class is not a case class, so all ten fields are listed by hand.
     */
    override def toString(): String = s"Instrumented(" +
      s"reportByName = $reportByName, " +
      s"reportByInstance = $reportByInstance, " +
      s"name = $name, tags = $tags, " +
      s"perOperator = $perOperator, " +
      s"perConnection = $perConnection, " +
      s"perBoundary = $perBoundary, " +
      s"perFlow = $perFlow, " +
      s"substreams = $substreams, " +
      s"traceable = $traceable)"
  }

  /**
   * Allows enabling the default instrumentation or customizing the instrumentation settings for the materialized
   * running stream. This setting will take presedence to settings provided via the `cinnamon.akka.stream` config
   * settings.
   *
   * To enable instrumentation with the default settings you can simply call:
   * {{{
   * .addAttributes(instrumented())
   * }}}
   *
   * NOTE: that some stream types can not be meaningfully instrumented per operator (like custom graph stages),
   * in that case the setting `perOperator = true` will have no effect.
   *
   * @param reportByName     Report metrics for the whole stream graph grouped by name; reporting is enabled if `true`
   *                         or if a custom name is provided. The name must be unique for each stream that uses this
   *                         setting. Be cautious when using dynamically generated names.
   * @param reportByInstance Report metrics for the whole stream graph grouped by instance identified by the name of
   *                         the actor that internally materializes the graph; reporting is enabled if `true`.
   * @param name             Report metrics for the whole stream graph for a custom name; reporting it enabled if the
   *                         name is defined. The name must be unique for each stream that uses this setting. Be cautious
   *                         when using dynamically generated names.
   * @param tags             Define additional tags in `(key, value)` format that will be added to the reported metrics
   *                         (optional).
   * @param perOperator      Report metrics for every operator of the stream graph.
   * @param perConnection    Report metrics for every connection between the operators of the stream graph; reporting is
   *                         enabled if `true`.
   * @param perBoundary      Report metrics for the boundary connections of the stream graph; reporting is enabled if
   *                         `true`. For every boundary two sets of metrics will be reported, one for the inlets
   *                         (demand from upstream) and one for the outlets (demand from downstream).
   * @param perFlow          Report metrics for the materialized flow (same metrics as for boundary); reporting is enabled
   *                         if `true`.
   * @param substreams       Include substreams (sub-graphs encapsulated by operators). If set to `true` settings for level
   *                         of details (per-operator, per-connection, etc.) will be inherited by the substreams. If `true`
   *                         and one of `reportByName`, `reportByInstance` or `name` (custom) are defined you might have
   *                         dynamically named streams even if the (super-)stream has a static name.
   * @param traceable        Enable tracing where the name of the flow is determined by this instrumentation.
   */
  def instrumented(
    reportByName:     Boolean = false,
    reportByInstance: Boolean = false,
    name:             String = null,
    tags:             Map[String, String] = Map.empty[String, String],
    perOperator:      Boolean = true,
    perConnection:    Boolean = false,
    perBoundary:      Boolean = false,
    perFlow:          Boolean = false,
    substreams:       Boolean = true,
    traceable:        Boolean = false
  ): Attributes =
    // This delegates to instrumentedWith so the handling of a null name lives in one place.
    instrumentedWith(reportByName, reportByInstance, name, tags, perOperator, perConnection, perBoundary, perFlow, substreams, traceable)
      .attributes()

  /**
   * Similar to `instrumented` but returns an instrumented attribute instance. This makes it possible to chain multiple
   * instrumented settings into one attribute. But usually you directly use `instrumented` to create a usable attribute.
   */
  def instrumentedWith(
    reportByName:     Boolean = false,
    reportByInstance: Boolean = false,
    name:             String = null,
    tags:             Map[String, String] = Map.empty[String, String],
    perOperator:      Boolean = true,
    perConnection:    Boolean = false,
    perBoundary:      Boolean = false,
    perFlow:          Boolean = false,
    substreams:       Boolean = true,
    traceable:        Boolean = false
  ): Instrumented = {
    // A null name becomes None, and any defined name switches reportByName on, so
    // `instrumentedWith(name = "orders")` gives reportByName = true and name = Some("orders").
    // With `name = null`, reportByName stays as passed.
    val optionalName = Option(name)

    new Instrumented(
      optionalName.isDefined || reportByName,
      reportByInstance,
      optionalName,
      tags,
      perOperator,
      perConnection,
      perBoundary,
      perFlow,
      substreams,
      traceable
    )
  }

  /**
   * While `instrumented` actively configure instrumentation this attribute can be used to test if a materialized
   * stream is running with instrumentation or not. This can be useful for custom graph stages that should only perform
   * certain action when the running stream is instrumented.
   *
   * {{{
   * if (inheritedAttributes.get[Instrumented].isDefined) // instrumented
   * else // not instrumented
   * }}}
   */
  def isInstrumented(): Instrumented =
    // This returns a fresh instance with the no-argument defaults on each call.
    new Instrumented()

  /** Instrumentation will be reported for the whole stream grouped by the name being set. */
  def instrumentedByName(): Attributes =
    instrumented(reportByName = true)

  /** Instrumentation will be reported for the whole stream grouped by the provided name. */
  def instrumentedByName(name: String): Attributes =
    // A non-null name turns reportByName on through instrumentedWith. A null name leaves reporting
    // by name off.
    instrumented(name = name)

  /** Instrumentation will be reported for the whole stream grouped by the instance the stream is running on. */
  def instrumentedByInstance(): Attributes =
    instrumented(reportByInstance = true)

  /** Instrumentation will be reported for the whole stream grouped by the name being set and the instance the stream is running on. */
  def instrumentedByNameAndInstance(): Attributes =
    instrumented(reportByName = true, reportByInstance = true)

  /** Instrumentation will be reported for the whole stream grouped by the provided name and instance the stream is running on. */
  def instrumentedByNameAndInstance(name: String): Attributes =
    // reportByName is not passed explicitly because a non-null name implies it.
    instrumented(reportByInstance = true, name = name)

  /** Allows to pass in an instrumented object for custom configuration. */
  def instrumentedRunWith[Out, Mat1, Mat2](source: Graph[SourceShape[Out], Mat1], sink: Graph[SinkShape[Out], Mat2], materializer: Materializer, instrumented: Instrumented): Mat2 =
    // Keep.right makes the result the sink's materialized value. The attribute is added to the
    // closed source-plus-sink graph, so both sides inherit it.
    Source.fromGraph(source)
      .toMat(sink)(Keep.right)
      .addAttributes(instrumented.attributes())
      .run()(materializer)

  /**
   * This extension applies to closed graphs only. The returned RunnableGraph carries the
   * attribute, but running it remains the caller's job.
   */
  implicit class GraphWithInstrumented[Mat](runnable: Graph[ClosedShape, Mat]) {

    /**
     * For a closed and materialized flow all or only selected instrumentation can be enabled. By default the same
     * level of instrumentation with the same settings (tags, name, etc.) will be done for all nested sub-streams.
     */
    def instrumented(
      reportByName:     Boolean = false,
      reportByInstance: Boolean = false,
      name:             String = null,
      tags:             Map[String, String] = Map.empty[String, String],
      perOperator:      Boolean = true,
      perConnection:    Boolean = false,
      perBoundary:      Boolean = false,
      perFlow:          Boolean = false,
      substreams:       Boolean = true,
      traceable:        Boolean = false
    ): RunnableGraph[Mat] = {
      // addAttributes on a Graph yields a Graph, so fromGraph is needed to get back a
      // RunnableGraph with the same materialized value.
      RunnableGraph.fromGraph(runnable.addAttributes(
        CinnamonAttributes.instrumented(reportByName, reportByInstance, name, tags, perOperator, perConnection, perBoundary, perFlow, substreams, traceable)
      ))
    }
  }

  /**
   * These extensions take any Graph with a SourceShape, so both Source and raw graph stages
   * qualify.
   */
  implicit class SourceWithInstrumented[Out, Mat](source: Graph[SourceShape[Out], Mat]) {

    /**
     * The sink sits in its own parameter list so Mat2 is fixed before the settings list. This lets
     * callers write `(sink)()` to get all defaults, with the materializer supplied implicitly
     * last.
     */
    def instrumentedRunWith[Mat2](sink: Graph[SinkShape[Out], Mat2])(
      reportByName:     Boolean = false,
      reportByInstance: Boolean = false,
      name:             String = null,
      tags:             Map[String, String] = Map.empty[String, String],
      perOperator:      Boolean = true,
      perConnection:    Boolean = false,
      perBoundary:      Boolean = false,
      perFlow:          Boolean = false,
      substreams:       Boolean = true,
      traceable:        Boolean = false
    )(implicit materializer: Materializer): Mat2 = {
      // This builds the Instrumented value rather than Attributes, because the shared
      // instrumentedRunWith adds the attributes itself.
      CinnamonAttributes.instrumentedRunWith(source, sink, materializer,
        CinnamonAttributes.instrumentedWith(reportByName, reportByInstance, name, tags, perOperator, perConnection, perBoundary, perFlow, substreams, traceable)
      )
    }

    /**
     * Only this source carries the attribute. Stages connected to it afterwards sit outside it and
     * do not inherit these settings.
     */
    def instrumentedPartial(
      reportByName:     Boolean = false,
      reportByInstance: Boolean = false,
      name:             String = null,
      tags:             Map[String, String] = Map.empty[String, String],
      perOperator:      Boolean = true,
      perConnection:    Boolean = false,
      perBoundary:      Boolean = false,
      perFlow:          Boolean = false,
      substreams:       Boolean = true,
      traceable:        Boolean = false
    ): Source[Out, Mat] = {
      // fromGraph lets a plain Graph gain the Source type so the result can keep composing with
      // the Source DSL.
      Source.fromGraph(source)
        .addAttributes(CinnamonAttributes.instrumented(reportByName, reportByInstance, name, tags, perOperator, perConnection, perBoundary, perFlow, substreams, traceable))
    }
  }

  implicit class FlowWithInstrumented[In, Out, Mat](flow: Graph[FlowShape[In, Out], Mat]) {

    /**
     * As with sources, only the stages inside this flow inherit the attribute, not what is joined
     * to it later.
     */
    def instrumentedPartial(
      reportByName:     Boolean = false,
      reportByInstance: Boolean = false,
      name:             String = null,
      tags:             Map[String, String] = Map.empty[String, String],
      perOperator:      Boolean = true,
      perConnection:    Boolean = false,
      perBoundary:      Boolean = false,
      perFlow:          Boolean = false,
      substreams:       Boolean = true,
      traceable:        Boolean = false
    ): Flow[In, Out, Mat] = {
      // fromGraph lets a plain Graph gain the Flow type so the result can keep composing with the
      // Flow DSL.
      Flow.fromGraph(flow)
        .addAttributes(CinnamonAttributes.instrumented(reportByName, reportByInstance, name, tags, perOperator, perConnection, perBoundary, perFlow, substreams, traceable))
    }
  }
}
