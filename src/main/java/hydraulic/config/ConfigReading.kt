package hydraulic.config

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.kotlin.utils.text.splitQuoted
import java.io.File
import java.lang.reflect.Type
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private val mapper = jacksonObjectMapper()

/** The value at [path] converted to [type], or null when the path is absent. Objects keep the order of their keys. */
fun Config.read(path: String, type: Type): Any? =
    if (hasPath(path)) mapper.convertValue(getValue(path).unwrappedInSourceOrder(mutableMapOf()), mapper.constructType(type)) else null

/**
 * The config library keeps no key order, so keys are put back in the order their values stand in the source.
 * [sourceLines] holds the lines of each source file read so far, so that each is read once.
 */
private fun ConfigValue.unwrappedInSourceOrder(sourceLines: MutableMap<String, List<String>?>): Any? = when (this) {
    is ConfigObject -> entries.map { it to it.positionInSource(sourceLines) }.sortedWith(compareBy({ it.second.first }, { it.second.second }))
        .associate { (entry, _) -> entry.key to entry.value.unwrappedInSourceOrder(sourceLines) }
    is ConfigList -> map { it.unwrappedInSourceOrder(sourceLines) }
    else -> unwrapped()
}

/** The line of the entry's value and the column of its key on that line, where the source file can be read. */
private fun Map.Entry<String, ConfigValue>.positionInSource(sourceLines: MutableMap<String, List<String>?>): Pair<Int, Int> {
    val origin = value.origin()
    val line = origin.filename()?.let { name -> sourceLines.computeIfAbsent(name) { File(name).takeIf { it.isFile }?.readLines() } }
        ?.getOrNull(origin.lineNumber() - 1)
    return origin.lineNumber() to (line?.indexOf(key) ?: 0)
}

inline fun <reified T> Config.read(path: String): T? = read(path, object : TypeReference<T>() {}.type) as T?

/** The config key of a property: its name in kebab case. */
fun KProperty<*>.configKey(): String = name.splitByStyle(CasingStyle.CAMEL_CASE).joinWithCasingStyle(CasingStyle.KEBAB_CASE)

inline fun <reified T> Config.req(): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, property ->
    read<T>(property.configKey()) ?: throw ConfigException.Missing(origin(), property.configKey())
}

inline fun <reified T> Config.optOr(default: T): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, property ->
    read<T>(property.configKey()) ?: default
}

/** A required value, converted once on first access. */
fun <T> Config.reqAndConvert(convert: (ConfigValue) -> T): ReadOnlyProperty<Any?, T> {
    var value: Lazy<T>? = null
    return ReadOnlyProperty { _, property ->
        (value ?: lazy { convert(getValue(property.configKey())) }.also { value = it }).value
    }
}

/** The string at [path] split into arguments, each with bash-style braces expanded: `-x{a,b}` gives `-xa`, `-xb`. */
fun Config.getBraceExpandedStringList(path: String): List<String> =
    getString(path).splitQuoted().flatMap { it.first.expandBraces() }

internal fun String.expandBraces(): List<String> {
    val open = indexOf('{')
    if (open < 0) return listOf(this)
    val alternatives = mutableListOf<String>()
    var depth = 0
    var start = open + 1
    for (i in open until length) {
        when (this[i]) {
            '{' -> depth++
            ',' -> if (depth == 1) {
                alternatives += substring(start, i)
                start = i + 1
            }
            '}' -> if (--depth == 0) {
                alternatives += substring(start, i)
                return alternatives.flatMap { (substring(0, open) + it + substring(i + 1)).expandBraces() }
            }
        }
    }
    return listOf(this)
}
