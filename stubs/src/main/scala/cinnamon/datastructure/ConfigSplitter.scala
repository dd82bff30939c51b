// Stand-in for the product's configuration splitters: a class or package name into its segments.
package cinnamon.datastructure

import scala.jdk.CollectionConverters._

object ConfigSplitter {
  /** Splits at '.' and '$' and drops empty segments, so `pkg.Obj$.method` gives pkg, Obj, method. */
  object PACKAGE {
    def apply(name: String): java.util.Iterator[String] = name.split("[.$]").iterator.filter(_.nonEmpty).asJava
  }
}
