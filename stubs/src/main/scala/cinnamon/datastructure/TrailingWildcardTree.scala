// Stand-in for the product's selector tree: token patterns whose last token may be the wildcard `*`.
package cinnamon.datastructure

import java.util.Optional
import scala.collection.mutable

/**
 * A pattern matches a sequence of tokens equal to it, or, when it ends in `*`, any sequence that
 * starts with the tokens before the `*` and has one or more tokens more.
 */
final class TrailingWildcardTree[T] {
  private val children = mutable.Map.empty[String, TrailingWildcardTree[T]]
  private var value: Optional[T] = Optional.empty()

  def insert(tokens: java.util.Iterator[String], value: Optional[T]): TrailingWildcardTree[T] = {
    var node = this
    tokens.forEachRemaining(token => node = node.children.getOrElseUpdate(token, new TrailingWildcardTree[T]))
    node.value = value
    this
  }

  def isEmpty: Boolean = children.isEmpty && !value.isPresent

  /** The values of all matching patterns, least precise first: shorter wildcards, then longer, then the exact one. */
  def findAllMatches(tokens: java.util.Iterator[String]): Seq[T] = {
    val matches = mutable.ListBuffer.empty[T]
    var node = this
    while ((node ne null) && tokens.hasNext) {
      node.children.get("*").foreach(_.value.ifPresent(matches += _))
      node = node.children.get(tokens.next()).orNull
    }
    if (node ne null) node.value.ifPresent(matches += _)
    matches.toList
  }

  def findMostPreciseMatch(tokens: java.util.Iterator[String]): Optional[T] =
    findAllMatches(tokens).lastOption.fold(Optional.empty[T]())(Optional.of(_))
}
