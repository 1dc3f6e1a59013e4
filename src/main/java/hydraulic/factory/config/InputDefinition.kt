package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueType
import hydraulic.config.expandBraces
import hydraulic.config.read
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

/** One input of a layout: where it comes from and how it is placed. */
data class InputDefinition(
    val originalSpec: String,
    val to: String = ".",
    val remapSpec: List<String>? = null,
    val extractTimes: Int? = null,
    val optional: Boolean = false,
    val httpHeaders: Map<String, String> = emptyMap(),
) {
    companion object {
        /** The entries at [key]: none when absent, else one entry or a list, each a spec string or an object with `from`. */
        fun fromConfig(key: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(key)) return emptyList()
            val value = config.getValue(key)
            val entries = if (value.valueType() == ConfigValueType.LIST) (value as ConfigList).toList() else listOf(value)
            return entries.map { entry ->
                when (entry.valueType()) {
                    ConfigValueType.STRING -> InputDefinition(entry.unwrapped() as String)
                    ConfigValueType.OBJECT -> with((entry as ConfigObject).toConfig()) {
                        InputDefinition(
                            getString("from"),
                            read<String>("to") ?: ".",
                            read<List<String>>("remap"),
                            read<Int>("extract"),
                            read<Boolean>("optional") ?: false,
                            read<Map<String, String>>("http-headers") ?: emptyMap(),
                        )
                    }
                    else -> throw ConfigException.BadValue(entry.origin(), key, "An input must be a string or an object.")
                }
            }
        }
    }

    /** The spec with braces expanded: URLs as they are, wildcards matched under the origin, else a file under it. */
    fun expandToURLs(originDirectory: Path): List<URI> = originalSpec.expandBraces().flatMap { spec ->
        when {
            "://" in spec -> listOf(URI(spec))
            '*' in spec || '?' in spec -> {
                val base = originDirectory.resolve(spec.split('/').takeWhile { '*' !in it && '?' !in it }.joinToString("/"))
                val matcher = FileSystems.getDefault().getPathMatcher("glob:$spec")
                if (!Files.isDirectory(base)) emptyList()
                else Files.walk(base).use { walk ->
                    walk.filter { it.isRegularFile() && matcher.matches(it.relativeTo(originDirectory)) }.sorted().toList()
                }.map { it.toUri() }
            }
            else -> listOf(originDirectory.resolve(spec).toUri())
        }
    }
}
