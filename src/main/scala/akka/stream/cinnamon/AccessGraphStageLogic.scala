package akka.stream.cinnamon

import akka.stream._
import akka.alias.stream.impl.fusing.GraphInterpreter
import akka.stream.stage.GraphStageLogic

/**
 * INTERNAL API
 */
object AccessGraphStageLogic {

  /**
   * INTERNAL API
   * Allows access to the attributes of the stage logic.
   */
  def attributes(logic: GraphStageLogic): Attributes =
    logic.attributes

  /**
   * INTERNAL API
   * Allows access to the stage id of the stage logic.
   */
  def id(logic: GraphStageLogic): Int =
    logic.stageId

  /** INTERNAL API: Returns the attributed names, or the simple class name of the original stage.
   **/
  def name(logic: GraphStageLogic): String = {
    val attributed = attributedNames(logic)

    // Null means there are no Name attributes. The original stage's class is used then, or the
    // logic's own class when there is no original stage.
    if (attributed != null) attributed
    else classSimpleName(logic.originalStage.getOrElse(logic).getClass)
  }

  /** INTERNAL API: Simple class name, falling back to the last segment of the full class name
   *  when `getSimpleName` fails.
   **/
  def classSimpleName(clazz: Class[_]): String =
    try clazz.getSimpleName
    catch {
      // getSimpleName can throw for some nested class names. For example, a.b.Outer$Inner falls
      // back to Outer$Inner.
      case _: Throwable ⇒ clazz.getName.split('.').last
    }

  /** INTERNAL API: Extract names and join them with dash, skipping consecutive duplicates.
   *  Returns null when there are no names.
   **/
  def attributedNames(logic: GraphStageLogic): String = {
    var names: List[String] = Nil
    var length = 0
    logic.attributes.attributeList.foreach {
      // Only adjacent duplicates are skipped. Names are prepended, so the output runs opposite to
      // attributeList order: [a, a, b] gives "b-a".
      case Attributes.Name(name) if names.isEmpty || names.head != name ⇒
        names = name :: names
        length += name.length
      case _ ⇒
    }

    if (names.isEmpty) null
    else {
      // The capacity is exact: the sum of name lengths plus one dash between each pair. For
      // example, "ab" and "c" give 3 + 2 - 1 = 4.
      val result = new StringBuilder(length + names.size - 1)
      var rest = names
      while (rest.nonEmpty) {
        result.append(rest.head)
        if (rest.tail.nonEmpty) result.append("-")
        rest = rest.tail
      }
      result.toString
    }
  }

  /**
   * INTERNAL API
   * Allows access to the port-to-connection array of the stage logic.
   */
  def connections(logic: GraphStageLogic): Array[GraphInterpreter.Connection] =
    logic.portToConn

}
