// Stand-in for the product's configuration helpers: plain reads from a Typesafe Config.
package cinnamon.config

import com.typesafe.config.Config

object Configuration {
  def getString(config: Config, path: String): String = config.getString(path)

  def getConfig(config: Config, path: String): Config = config.getConfig(path)
}
