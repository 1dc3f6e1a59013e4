/*
 * Every setting is a mutable property that load reads, so callers set them before calling load.
 * Both files are parsed with an ExecIncluder bound to this loader and to the file's own folder.
 * Command-line keys win over the build file, which wins over the defaults, and substitutions are
 * resolved across all three. The converter at index version minus 1 builds the view from the full
 * config. A copy without unimportant keys and with secrets masked is returned alongside it.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.ProgressTracker
import java.nio.file.Path
import kotlin.io.path.exists

/**
 * Loads a build file over the user defaults file, with [extraKeys] over both, and checks its schema version
 * before turning it into the view of that version.
 */
class VersionedConfigFileLoader<C : BaseConfigView> {
    /**
     * The keys are parsed as paths, so a key such as "a.b" sets b inside a.
     */
    val extraKeys = mutableMapOf<String, String>()
    val unimportantKeys = mutableSetOf<String>()
    val keysToRedact = mutableSetOf<String>()
    /**
     * When true, a config without the version key is taken to be the newest version.
     */
    var addMissingSchemaVersion = false
    var untrusted = false
    var missingFileHandler: (Exception) -> Unit = {}
    var tracker: ProgressTracker = IgnoreProgress
    val schemaVersionKey = "schema-version"

    /** Config keys mapped to the schema version that added them. */
    val keysAddedInSchemaVersion = mutableMapOf<String, Int>()

    open class SchemaException(message: String) : Exception(message)

    class Result<C>(val config: Config, val redactedConfig: Config, val view: C)

    fun load(converters: List<(Config, ConfigOrigin) -> C>, buildFile: Path, userDefaultsPath: Path): Result<C> {
        fun parse(file: Path) = ConfigFactory.parseFile(
            file.toAbsolutePath().toFile(),
            ConfigParseOptions.defaults().setAllowMissing(false)
                .setIncluder(ExecIncluder(this, file.toAbsolutePath().parent))
        )

        val defaults = if (userDefaultsPath.exists()) parse(userDefaultsPath) else ConfigFactory.empty()
        var config = ConfigFactory.parseMap(extraKeys, "command line")
            .withFallback(parse(buildFile))
            .withFallback(defaults)
            .resolve()
        val version = when {
            config.hasPath(schemaVersionKey) -> config.getInt(schemaVersionKey)
            // With three converters, a missing version becomes 3 and is also written into config,
            // so the returned config carries it.
            addMissingSchemaVersion -> converters.size.also {
                config = config.withValue(schemaVersionKey, ConfigValueFactory.fromAnyRef(it))
            }
            else -> throw SchemaException("The build file doesn't set `$schemaVersionKey`.")
        }
        // Zero, negatives and numbers above the converter count are rejected before converters is
        // indexed.
        if (version !in 1..converters.size) {
            throw SchemaException("Unsupported `$schemaVersionKey` $version: it must be between 1 and ${converters.size}.")
        }
        for ((key, addedInVersion) in keysAddedInSchemaVersion) {
            if (addedInVersion > version && config.hasPath(key)) throw UsingKeyFromFutureSchemaException(key, addedInVersion)
        }
        // Removal and masking change only the copy; the view is still built from the full config.
        val important = unimportantKeys.fold(config) { c, key -> c.withoutPath(key) }
        val redacted = keysToRedact.filter { important.hasPath(it) }
            .fold(important) { c, key -> c.withValue(key, ConfigValueFactory.fromAnyRef("<redacted>")) }
        tracker.report(1, 1, "Loaded $buildFile")
        return Result(config, redacted, converters[version - 1](config, config.origin()))
    }
}

class UsingKeyFromFutureSchemaException(val newKey: String, val addedInVersion: Int) :
    VersionedConfigFileLoader.SchemaException("The key `$newKey` needs schema version $addedInVersion or above.")
