// Stand-in for the product's logging API: a provider of loggers per class.
package com.calvotor.cinnamon.logging

trait Logger {
  def warn(message: String): Unit
  def debug(message: String): Unit
}

trait LoggingProvider {
  def get(clazz: Class[_]): Logger
}
