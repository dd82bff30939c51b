// Stand-in for the product's Akka logging provider: logs through the actor system's event stream.
package cinnamon.core.akka

import akka.event.{ EventStream, Logging }
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }

final class AkkaLoggingProvider(eventStream: EventStream) extends LoggingProvider {
  override def get(clazz: Class[_]): Logger = {
    val log = Logging(eventStream, clazz)
    new Logger {
      override def warn(message: String): Unit = log.warning(message)
      override def debug(message: String): Unit = log.debug(message)
    }
  }
}
