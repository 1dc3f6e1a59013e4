package hydraulic.factory

import hydraulic.config.BaseConfigView
import hydraulic.factory.config.ConfiguredBuildSystemApplication
import kotlin.system.exitProcess

/** The build tool: a configured build system with the base config view. */
class Factory : ConfiguredBuildSystemApplication<BaseConfigView>() {
    override val configViewConverters = listOf(::BaseConfigView)
}

fun main(args: Array<String>) {
    exitProcess(Factory().execute(args))
}
