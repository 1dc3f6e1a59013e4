/*
 * Renders a whole config back to text, either as HOCON without origin comments or as formatted
 * JSON.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions

object ConfigUtilities {
    fun getHocon(config: Config): String =
        config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false))

    fun getJson(config: Config): String = config.root().render(ConfigRenderOptions.concise().setFormatted(true))
}
