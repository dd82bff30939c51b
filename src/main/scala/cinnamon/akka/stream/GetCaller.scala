/*
 * Returns "Class.method" of the first frame within maxDepth that skipClass does not match, else
 * "unknown".
 */
package cinnamon.akka.stream

private[stream] final class GetCaller(maxDepth: Int, skipClass: String => Boolean) {
  def apply(): String =
    Thread.currentThread().getStackTrace.drop(2).take(maxDepth)
      .dropWhile(element => skipClass(element.getClassName))
      .headOption.map(element => s"${element.getClassName}.${element.getMethodName}").getOrElse("unknown")
}
