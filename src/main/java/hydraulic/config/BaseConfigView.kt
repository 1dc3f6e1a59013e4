package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

/** The loaded config, for apps to build typed views on. */
open class BaseConfigView(val outerConfig: Config, val origin: ConfigOrigin)
