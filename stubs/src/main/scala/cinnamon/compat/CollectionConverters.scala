// Stand-in for the product's collection compatibility layer: Scala 2.13's own converters.
package cinnamon.compat

object CollectionConverters extends scala.collection.convert.AsJavaExtensions with scala.collection.convert.AsScalaExtensions
