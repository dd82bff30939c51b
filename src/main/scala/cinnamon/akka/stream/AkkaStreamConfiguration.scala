/*
 * Resolves per-stream instrumentation settings for Akka Streams graphs at materialization. The
 * companion object reads the streams configuration into AkkaStreamGroup values keyed by their
 * include selectors. The class indexes those selectors in a wildcard tree. For each closed graph
 * it first looks for an Instrumented attribute, which wins when present. Otherwise it matches the
 * graph's Name attributes, and the materializing caller class if any group selects by class, then
 * drops groups whose excludes match and merges the rest. A null result means the stream is not
 * instrumented; substream and per-operator settings are derived from a parent's settings or an
 * operator's own attribute.
 */
package cinnamon.akka.stream

import java.util.Optional

import akka.stream.Attributes.{Attribute, Name}
import akka.stream.{ClosedShape, Graph}
import akka.stream.cinnamon.{AccessGraph, AccessGraphStageLogic}
import akka.stream.stage.GraphStageLogic
import cinnamon.datastructure.{ConfigSplitter, TrailingWildcardTree}
import cinnamon.instrument.akka.stream.AkkaStreamEnsemble
import cinnamon.sampling.RateLimitingSampler
import cinnamon.sampling.RateLimitingSampler.SamplerCreator
import com.calvotor.cinnamon.akka.stream.CinnamonAttributes.Instrumented
import com.calvotor.cinnamon.logging.LoggingProvider
import com.typesafe.config._

import scala.collection.mutable.ListBuffer

/**
 * The flag is fixed by subclass: false for ReportByName and true for ReportByInstance.
 */
sealed abstract class ReportBy(val destroyable: Boolean) {
  def name: String
}
case class ReportByName(name: String) extends ReportBy(false)
case class ReportByInstance(name: String) extends ReportBy(true)

/** Supported types for selecting among the Akka Stream Configurations */
sealed abstract class SelectBy {
  /**
   * Include and exclude trees both store and look up selectors through these tokens, so a selector
   * matches only if it tokenizes the same way on both sides.
   */
  def tokens: java.util.Iterator[String]
}

/** A selector can trigger on the materialization class. */
case class SelectByClass(classSelector: String) extends SelectBy {
  override def tokens: java.util.Iterator[String] = {
    // the tokens are prefixed with the simple name of the selector class
    val prefixedName = getClass.getSimpleName + "." + classSelector
    ConfigSplitter.PACKAGE(prefixedName)
  }
}

/** A name selector can trigger on Attribute.Name/Instrumented.name name attribute of the graph */
case class SelectByName(nameSelector: String) extends SelectBy {
  /**
   * Exactly two tokens, the selector type and the whole name, so a name containing dots stays a
   * single token rather than being split like a class.
   */
  override def tokens: java.util.Iterator[String] = java.util.Arrays.asList(getClass.getSimpleName, nameSelector).iterator()
}

object SelectBy {
  final val NamePrefix = "name:"

  def normalizeClass(selector: String): String =
    // Each run of dots and dollar signs collapses to one dot, so "Outer$$Inner" becomes
    // "Outer.Inner" and "a.B$C$" becomes "a.B.C.".
    selector.replaceAll("[$.]+", ".")

  def apply(selector: String): SelectBy =
    // "name:orders" becomes SelectByName("orders"); any other text is treated as a class selector
    // after normalization.
    if (selector.startsWith(NamePrefix))
      SelectByName(selector.substring(NamePrefix.length))
    else SelectByClass(normalizeClass(selector))
}

sealed abstract class AkkaStreamSettings {

  /** Name of the instance of a stream. */
  def instanceName: String

  /** Instrumented attribute attached to the stream, if any. */
  def instrumented: Instrumented

  /** Tells whether to report by a `stream-name` and/or a `stream-name-instance`. */
  def reportBy: Seq[ReportBy]

  /** Optional tags to add to the Cinnamon instruments for each stream */
  def tags: Map[String, String]

  /** Enable instrumentation of all the operators of a stream. */
  def operators: Boolean

  /** Enable instrumentation of connections between operators within a stream. */
  def connections: Boolean

  /** Enable instrumentation of boundaries between sub-streams/islands. */
  def boundaries: Boolean

  /** Enable instrumentation of the stream flows. */
  def flows: Boolean

  def demand: Boolean
  def latency: Boolean
  def sampler: SamplerCreator

  def substreams: Boolean
  def substreamSettings(subInstanceName: String, subReportBy: Seq[ReportBy]): AkkaStreamSettings

  def traceable: Boolean
  /**
   * Settings built in this file prepend entries, so when both kinds are present the instance entry
   * comes first and becomes the stream name.
   */
  def streamName: String = if (reportBy.isEmpty) "unknown" else reportBy.head.name
}

case class CallerStreamSettings(
  caller: String,
  instanceName: String,
  reportBy: Seq[ReportBy],
  tags: Map[String, String],
  operators: Boolean,
  connections: Boolean,
  boundaries: Boolean,
  flows: Boolean,
  demand: Boolean,
  latency: Boolean,
  sampler: SamplerCreator,
  substreams: Boolean,
  traceable: Boolean
) extends AkkaStreamSettings {

  /**
   * Config-derived settings never carry an attribute; code that needs one must check
   * AttributeStreamSettings instead.
   */
  override val instrumented: Instrumented = null

  override def substreamSettings(subInstanceName: String, subReportBy: Seq[ReportBy]): AkkaStreamSettings =
    // Caller, tags, flags and sampler are inherited unchanged; only the instance name and report
    // names change for the substream.
    copy(instanceName = subInstanceName, reportBy = subReportBy)
}

case class AttributeStreamSettings(
  instrumented: Instrumented,
  instanceName: String,
  reportBy: Seq[ReportBy],
  demand: Boolean,
  latency: Boolean,
  sampler: SamplerCreator
) extends AkkaStreamSettings {
  /**
   * Every per-stream flag and the tags come from the attribute itself, while demand, latency and
   * sampler come from global configuration.
   */
  override def tags: Map[String, String] = instrumented.tags
  override def operators: Boolean = instrumented.perOperator
  override def connections: Boolean = instrumented.perConnection
  override def boundaries: Boolean = instrumented.perBoundary
  override def flows: Boolean = instrumented.perFlow

  override def substreams: Boolean = instrumented.substreams
  override def substreamSettings(subInstanceName: String, subReportBy: Seq[ReportBy]): AkkaStreamSettings =
    copy(instanceName = subInstanceName, reportBy = subReportBy)

  override def traceable: Boolean = instrumented.traceable
}

final class AkkaStreamConfiguration(
  /** Groups of instrumented Akka Streams loaded from the configuration. */
  streamGroups: Map[SelectBy, Seq[AkkaStreamGroup]],

  demand: Boolean,
  latency: Boolean,
  sampler: SamplerCreator,

  /** Enable settings for partially instrumented parts of a stream. */
  val partial: Boolean,

  callerMaxDepth: Int,
  callerSkipPrefixes: Seq[String],

  val suppressCallSiteWarnings: Boolean,

  logging: LoggingProvider
) {

  val log = logging.get(getClass)

  /**
   * Built once at construction: each include selector's token path maps to every group that listed
   * it.
   */
  val includesTree: TrailingWildcardTree[Seq[AkkaStreamGroup]] =
    streamGroups.foldLeft(new TrailingWildcardTree[Seq[AkkaStreamGroup]]) {
      case (tree, (selector, settings)) => tree.insert(selector.tokens, Optional.of(settings))
    }

  /**
   * True when any include or exclude is a class selector; when false, getSettingsFromConfig never
   * calls getCaller and matches on names alone.
   */
  val callSiteLookups = streamGroups.values.flatten.flatMap(group => group.includes ++ group.excludes).collectFirst {
    // call site lookups are only needed when some group selects by class
    case selector @ SelectByClass(_) => selector
  }.nonEmpty

  /**
   * Classes of this instrumentation itself, which the caller lookup must pass over so that the
   * reported caller is user code.
   */
  val callerSkipInstrumentation: Seq[String] = Seq(
    this.getClass.getName,
    CinnamonAkkaStreamInstrumentation.MaterializationContext.getClass.getName,
    classOf[CinnamonAkkaStreamInstrumentation.MaterializationContext].getName,
    classOf[CinnamonAkkaStreamInstrumentation].getName,
    classOf[AkkaStreamEnsemble].getName
  )

  val callerSkipClass: String => Boolean = className =>
    // Exact match against the built-in list, or prefix match against the configured skip-prefixes.
    callerSkipInstrumentation.exists(className.equals) ||
      callerSkipPrefixes.exists(prefix => className.startsWith(prefix))

  val getCaller = new GetCaller(callerMaxDepth, callerSkipClass)

  /**
   * Attempt to look up the stream's settings, either by looking for an attribute in the graph,
   * or falling back to match the configured stream groups. Will return `null` to indicate lack of configuration
   * for this stream rather than throwing an exception.
   */
  def settings(runnable: Graph[ClosedShape, _], islandNamePrefix: String): AkkaStreamSettings = {
    val attributeList = AccessGraph.builderAttributes(runnable).attributeList
    val instrumented = getInstrumented(attributeList)
    // Fast path: with no attribute and no configured groups nothing can match, so the graph
    // attributes are not searched for names.
    if (instrumented == null && includesTree.isEmpty) null
    else {
      val names = getNames(attributeList)
      // Drops the last character of the island prefix, for example "flow-3-" becomes "flow-3", so
      // a non-empty prefix is expected.
      val instanceName = islandNamePrefix.substring(0, islandNamePrefix.length - 1)
      // An Instrumented attribute overrides configuration entirely; only the first Name attribute
      // is used as its fallback name.
      if (instrumented != null) getSettingsFromAttributes(instrumented, if (names.nonEmpty) names.head else null, instanceName)
      else getSettingsFromConfig(names, instanceName)
    }
  }

  /**
   * Only when partial is enabled, and only for an operator whose Instrumented attribute is a
   * different object from the stream's, so the stream's own attribute is not applied twice.
   */
  def partialSettings(logic: GraphStageLogic, streamInstrumented: Instrumented, islandName: String): AkkaStreamSettings =
    if (partial) {
      val attributeList = AccessGraphStageLogic.attributes(logic).attributeList
      val instrumented = getInstrumented(attributeList)
      if (instrumented != null && (instrumented ne streamInstrumented)) {
        val name = AccessGraphStageLogic.attributedNames(logic)
        // Everything before the last dash, for example island "flow-3" gives instance "flow-3"
        // only if the island name is "flow-3-x"; "flow-3" itself gives "flow".
        val instanceName = islandName.substring(0, islandName.lastIndexOf("-"))
        getSettingsFromAttributes(instrumented, name, instanceName)
      } else null
    } else null

  def getSettingsFromAttributes(instrumented: Instrumented, attributeName: String, instanceName: String): AkkaStreamSettings = {
    // A name set explicitly on the attribute takes precedence over the graph's Name attribute.
    val named = if (instrumented.name.isDefined) instrumented.name.get else attributeName
    val reportBy = new ListBuffer[ReportBy]
    // Reporting by name without any name only warns, so the resulting list may lack a name entry
    // or be empty.
    if (instrumented.reportByName) if (named != null) ReportByName(named) +=: reportBy else
      log.warn(s"Stream [$instanceName] with attribute [$instrumented]" +
        " is configured to report by name attribute, but there is no name attribute attached to the graph")

    if (instrumented.reportByInstance) {
      // For name "orders" and instance "flow-3" the instance entry is "orders-flow-3"; without a
      // name it is just "flow-3".
      val fullName = if (named != null) s"$named-$instanceName" else instanceName
      ReportByInstance(fullName) +=: reportBy
    }
    // Unlike the config path, settings are returned even when reportBy ends up empty.
    AttributeStreamSettings(instrumented, instanceName, reportBy.result(), demand, latency, sampler)
  }

  def getSettingsFromConfig(attributeNames: Seq[String], instanceName: String): AkkaStreamSettings = {
    val caller = if (callSiteLookups) Some(getCaller()) else None
    getSettingsFromConfig(caller, attributeNames, instanceName)
  }

  def getSettingsFromConfig(caller: Option[String], attributeNames: Seq[String], instanceName: String): AkkaStreamSettings = {
    // One selector per Name attribute, plus one for the caller class when it was looked up.
    val selectors = attributeNames.map(SelectByName(_)) ++ caller.map(SelectByClass(_))

    // Gathers the groups from every tree match for every selector; a group reached through several
    // selectors appears several times.
    val candidates = selectors.flatMap(s => includesTree.findAllMatches(s.tokens)).flatten

    def excluded(group: AkkaStreamGroup) = group.excludesTree.exists(tree =>
      selectors.exists(selector => tree.findMostPreciseMatch(selector.tokens).orElse(false)))

    val included = candidates.filterNot(excluded)

    // Starting values when no group sets a flag: operators and substreams on, everything else off.
    var reportByName: Boolean = false
    var reportByInstance: Boolean = false
    var tags: Map[String, String] = Map.empty
    var operators: Boolean = true
    var connections: Boolean = false
    var boundaries: Boolean = false
    var flows: Boolean = false
    var substreams: Boolean = true
    var traceable: Boolean = false

    // Groups are merged in order: report-by modes accumulate, tags merge with later keys winning,
    // and each flag a group defines overrides earlier values.
    for (group <- included) {
      for (report <- group.reportBy) {
        // AkkaStreamGroup.apply keeps only "name" and "instance", so these two cases cover every
        // value.
        report match {
          case "name" => reportByName = true
          case "instance" => reportByInstance = true
        }
      }
      tags ++= group.tags
      operators = group.operators.getOrElse(operators)
      connections = group.connections.getOrElse(connections)
      boundaries = group.boundaries.getOrElse(boundaries)
      flows = group.flows.getOrElse(flows)
      substreams = group.substreams.getOrElse(substreams)
      traceable = group.traceable.getOrElse(traceable)
    }

    val reportBy = new ListBuffer[ReportBy]
    if (reportByName)
      // Only the first Name attribute is reported, matching the attribute path.
      if (attributeNames.nonEmpty) ReportByName(attributeNames.head) +=: reportBy else
        log.warn(s"Stream [$instanceName] materialized " + caller.map("at [" + _ + "]").getOrElse("") +
          " is configured to report by name attribute, but there is no name attribute attached to the graph")

    if (reportByInstance) {
      val fullName = if (attributeNames.nonEmpty) s"${attributeNames.head}-$instanceName" else instanceName
      ReportByInstance(fullName) +=: reportBy
    }

    // A stream that matched groups but has nothing to report by is treated as uninstrumented.
    if (reportBy.isEmpty) null // no reporting hence no instrumentation
    else CallerStreamSettings(caller.orNull, instanceName, reportBy.result(), tags, operators, connections,
      boundaries, flows, demand, latency, sampler, substreams, traceable)
  }

  def substreamSettings(streamSettings: AkkaStreamSettings, stageName: String, runnable: Graph[ClosedShape, _], islandNamePrefix: String): AkkaStreamSettings =
    // Returns null when the parent is uninstrumented or its substreams flag is off.
    if (streamSettings != null && streamSettings.substreams) {
      val instanceName = islandNamePrefix.substring(0, islandNamePrefix.length-1)
      val attributeList = AccessGraph.builderAttributes(runnable).attributeList
      val attributeNames = getNames(attributeList)
      var superReportBy = streamSettings.reportBy
      val subReportBy = new ListBuffer[ReportBy]
      while (superReportBy.nonEmpty) {
        superReportBy.head match {
          // Each parent entry yields one sub entry of the same kind; name entries get no instance
          // suffix, instance entries get the substream's instance.
          case by: ReportByName => subReportBy += ReportByName(substreamName(by.name, stageName, attributeNames, null))
          case by: ReportByInstance => subReportBy += ReportByInstance(substreamName(by.name, stageName, attributeNames, instanceName))
        }
        superReportBy = superReportBy.tail
      }
      streamSettings.substreamSettings(instanceName, subReportBy.result())
    } else null

  def substreamName(superName: String, stageName: String, attributeNames: Seq[String], instanceName: String): String = {
    // For parent "orders", stage "1-4-groupBy", attribute "inner" and instance "flow-7" this gives
    // "orders-1-4-groupBy-sub-inner-flow-7".
    var name = superName + "-" + stageName + "-sub"
    if (attributeNames.nonEmpty) name += "-" + attributeNames.head
    if (instanceName != null) name += "-" + instanceName
    name
  }

  def getInstrumented(attributeList: List[Attribute]): Instrumented = {
    var instrumented: Instrumented = null
    var attributes = attributeList
    // Stops at the first Instrumented attribute in list order, returning null when there is none.
    while (attributes.nonEmpty && instrumented == null) {
      attributes.head match {
        case attribute: Instrumented => instrumented = attribute
        case _ =>
      }
      attributes = attributes.tail
    }
    instrumented
  }

  def getNames(attributeList: List[Attribute]): Seq[String] = {
    // Every Name attribute in list order; callers use the head as the stream's name.
    attributeList.collect { case attr: Name => attr.n }
  }

  /**
   * Prefixes the stage name with the island id and the stage id.
   */
  def stageName(logic: GraphStageLogic, islandName: String): String = {
    // For island "flow-3", stage id 5 and stage name "map" the result is "3-5-map".
    val islandId =  islandName.substring(islandName.lastIndexOf("-") + 1)
    val stageId = AccessGraphStageLogic.id(logic)
    val stageName = AccessGraphStageLogic.name(logic)
    s"$islandId-$stageId-$stageName"
  }
}

object AkkaStreamConfiguration {

  def apply(config: Config, logging: LoggingProvider): AkkaStreamConfiguration = {
    val log = logging.get(getClass)

    // A missing defaults section is replaced by an empty config, so groups simply get no fallback
    // values.
    val defaults = try {
      config.getConfig("cinnamon.defaults.akka.streams")
    } catch {
      case e: Exception => ConfigFactory.empty
    }

    val configuredStreamGroups: Map[SelectBy, Seq[AkkaStreamGroup]] =
      // Any failure while reading the groups leaves no groups at all, logged only at debug level.
      try {
        val configObject = config.getConfig("cinnamon.akka.streams").root

        import cinnamon.compat.CollectionConverters._
        val entries = configObject.entrySet.asScala

        if (entries.isEmpty) {
          log.debug("Configuration does not define any Akka Streams to instrument")
          Map.empty[SelectBy, Seq[AkkaStreamGroup]]
        } else {
          entries.foldLeft(Map.empty[SelectBy, Seq[AkkaStreamGroup]]) {
            case (acc, entry) =>
              entry.getValue match {
                // Only object entries define groups; any other value, such as a flag turning a
                // group off, is skipped.
                case groupConfig: ConfigObject if entry.getKey != null =>
                  // Group keys fall back to the shared defaults for anything the group does not
                  // set.
                  val group = AkkaStreamGroup(entry.getKey, groupConfig.toConfig.withFallback(defaults))
                  // The group is appended under each of its include selectors, so groups sharing a
                  // selector accumulate in entry order.
                  acc ++ group.includes.map(selector =>
                    (selector, acc.getOrElse(selector, Seq.empty) :+ group)
                  ).toMap
                case other =>
                  log.debug(s"Akka Stream configuration for ${entry.getKey} is not enabled when set to ${other.render()}")
                  acc
              }
          }
        }
      } catch {
        case e: Exception =>
          log.debug("Exception encountered while parsing cinnamon akka streams conf")
          Map.empty[SelectBy, Seq[AkkaStreamGroup]]
      }

    // These global keys are read without a guard, so a missing key fails construction with the
    // config library's exception.
    val demand = config.getBoolean("cinnamon.akka.stream.metrics.demand")
    val latency = config.getBoolean("cinnamon.akka.stream.metrics.latency")
    val sampler = RateLimitingSampler.creator(config.getConfig("cinnamon.akka.stream.metrics.sampling"))

    val partial = config.getBoolean("cinnamon.akka.stream.partial")

    val callerMaxDepth = config.getInt("cinnamon.akka.stream.materialization.caller.max-depth")
    val callerSkipPrefixes = {
      import cinnamon.compat.CollectionConverters._
      config.getStringList("cinnamon.akka.stream.materialization.caller.skip-prefixes").asScala.toSeq
    }

    val suppressCallSiteWarning = config.getBoolean("cinnamon.akka.stream.suppress-call-site-warnings")

    new AkkaStreamConfiguration(
      configuredStreamGroups, demand, latency, sampler, partial, callerMaxDepth, callerSkipPrefixes,
      suppressCallSiteWarning, logging
    )
  }
}

/**
 * Settings for a group of Akka Streams as picked up from the configuration.
 */
case class AkkaStreamGroup(
  name: String,
  reportBy: Seq[String],
  includes: Seq[SelectBy],
  excludes: Seq[SelectBy],
  tags: Map[String, String],
  operators: Option[Boolean],
  connections: Option[Boolean],
  boundaries: Option[Boolean],
  flows: Option[Boolean],
  substreams: Option[Boolean],
  traceable: Option[Boolean]
) {

  /**
   * Lazy and None when there are no excludes; each exclude selector maps to true in the tree.
   */
  lazy val excludesTree: Option[TrailingWildcardTree[Boolean]] =
    if (excludes.isEmpty) None else
      Some(excludes.foldLeft(new TrailingWildcardTree[Boolean]) {
        case (tree, selector) => tree.insert(selector.tokens, Optional.of(true))
      })
}

object AkkaStreamGroup {

  val validReportBy = Set("name", "instance")

  def apply(name: String, config: Config): AkkaStreamGroup = {
    // Duplicate and unknown report-by values are dropped; includes default to the group's own key,
    // so key "name:orders" selects streams named "orders".
    val reportBy = strings(config, "report-by").distinct.filter(validReportBy)
    val includes = strings(config, "includes", Seq(name)).map(SelectBy.apply)
    val excludes = strings(config, "excludes").map(SelectBy.apply)
    val tags = stringMap(config, "tags")
    val operators = boolean(config, "operators")
    val connections = boolean(config, "connections")
    val boundaries = boolean(config, "boundaries")
    val flows = boolean(config, "flows")
    val substreams = boolean(config, "substreams")
    val traceable = boolean(config, "traceable")
    new AkkaStreamGroup(name, reportBy, includes, excludes, tags, operators, connections, boundaries, flows, substreams, traceable)
  }

  /**
   * Attempt to treat the config value with the given key as an array or a single string.
   * If the key is missing in the configuration the provided `default` value is returned.
   */
  def strings(config: Config, key: String, default: => Seq[String] = Seq.empty): Seq[String] =
    // Accepts a list or a single string; a single "none" or "off" means an empty list.
    if (config.hasPath(key)) {
      try {
        import cinnamon.compat.CollectionConverters._
        config.getStringList(key).asScala.toSeq
      } catch {
        case e: ConfigException =>
          // A value that is neither a list nor a string still fails here, and that exception
          // propagates.
          val string = config.getString(key)
          if (string == "none" || string == "off") Seq.empty else Seq(string)
      }
    } else default

  def stringMap(config: Config, key: String, default: => Map[String,String] = Map.empty): Map[String,String] =
    if (config.hasPath(key)) {
      try {
        // A key that is not an object yields the default rather than failing.
        val mapConfig = config.getConfig(key)
        import cinnamon.compat.CollectionConverters._
        mapConfig.entrySet().asScala.map(entry => (entry.getKey, mapConfig.getString(entry.getKey))).toMap
      } catch {
        case e: ConfigException => default
      }
    } else default

  /**
   * Shared instances returned by boolean so each parsed flag reuses them.
   */
  val Enabled: Option[Boolean] = Some(true)
  val Disabled: Option[Boolean] = Some(false)
  def boolean(config: Config, key: String): Option[Boolean] =
    // Missing or non-boolean values give None, which leaves the flag unchanged when groups are
    // merged.
    if (config.hasPath(key)) {
      try {
        if (config.getBoolean(key)) Enabled else Disabled
      } catch {
        case e: ConfigException => None
      }
    } else None
}
