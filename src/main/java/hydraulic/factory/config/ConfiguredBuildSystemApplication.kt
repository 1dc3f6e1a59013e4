/*
 * Loads the build configuration (the build file over a defaults file, with `-K` overrides) into a
 * typed view and builds tasks from it, hiding sensitive values from any output. Values of keys in
 * `keysToRedact` are registered as redaction tokens in two places: during argument preprocessing
 * for `-K` overrides, and after each load for values found in the config. The shared config is
 * loaded lazily and only once, on first use of `config` or `getInvokableTasks`. The `json` command
 * instead loads a fresh copy without progress tracking.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import dev.progress4j.utils.IgnoreProgress
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigUtilities
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path
import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * Base class for build systems that make use of the configuration support.
 */
abstract class ConfiguredBuildSystemApplication<C : BaseConfigView> : BuildSystemApplication() {
  /**
   * Each converter builds the view type `C` from the loaded config and its origin; the list is
   * handed to `BuildConfigFile` unchanged.
   */
  protected abstract val configViewConverters: List<(Config, ConfigOrigin) -> C>

  open val defaultsPath: Path
    get() = pathToConfiguration.resolve("defaults.conf")

  /**
   * Keys to redact from the final config
   */
  protected open val keysToRedact: Set<String> = setOf()

  /**
   * Additional key-value pairs to be applied over the top of the config.
   */
  @CommandLine.Option(
    names = ["-K", "--key"],
    description = ["Adds additional keys to the build file that override those in the file."],
    hideParamSyntax = true,
    paramLabel = "key=value"
  )
  /**
   * Filled by picocli from repeated `-K key=value` options and copied into the loader in
   * `createBuildConfigFile`.
   */
  var extraKeys: Map<String, String> = mutableMapOf()

  override fun preprocessArgs() {
    super.preprocessArgs()
    // A value given on the command line for a redacted key is registered as a token here, during
    // argument preprocessing.
    for ((k, v) in extraKeys) {
      if (k in keysToRedact) redactToken(v)
    }
  }

  protected open fun VersionedConfigFileLoader<C>.customizeConfigLoader() {}

  /**
   * `track` picks the shared progress tracker or `IgnoreProgress`; the `json` command passes
   * false.
   */
  protected open fun createBuildConfigFile(track: Boolean): BuildConfigFile<C> {
    val buildConfigFile = BuildConfigFile(
      buildFilePathOrDefault,
      defaultsPath,
      configViewConverters,
    ) {
      keysToRedact.addAll(this@ConfiguredBuildSystemApplication.keysToRedact)
      untrusted = untrustedBuildFile
      missingFileHandler = { e -> PrintUtils.warnOnce("Could not load file: ${e.message}") }
      extraKeys.putAll(this@ConfiguredBuildSystemApplication.extraKeys)
      tracker = if (track) progressTracker else IgnoreProgress
      customizeConfigLoader()
    }

    // Paths missing from the loaded config are skipped, since `getValue` needs an existing path.
    for (toRedact in keysToRedact) {
      if (buildConfigFile.result.config.hasPath(toRedact)) {
        redact(buildConfigFile.result.config.getValue(toRedact))
      }
    }

    Logger.debug {
      "Loaded config from $buildFilePathOrDefault${System.lineSeparator()}${
        ConfigUtilities.getHocon(buildConfigFile.result.redactedConfig)
      }"
    }

    return buildConfigFile
  }

  /**
   * Loaded once, with tracking, on first access through `config` or `configDefinedTasks`.
   */
  private val buildConfigFile: BuildConfigFile<C> by lazy {
    createBuildConfigFile(true)
  }

  protected open val configDefinedTaskPackages: Set<String> = emptySet()

  private val configDefinedTasks: Set<BuildTask> by lazy {
    buildConfigFile.constructConfigDefinedTasks(
      buildContext,
      configDefinedTaskPackages,
    )
  }

  @Suppress("MemberVisibilityCanBePrivate")
  val config: C get() = buildConfigFile.view

  override fun getInvokableTasks(): Set<BuildTask> = configDefinedTasks

  @CommandLine.Command(
    name = "json",
    description = ["Render the configuration to plain JSON."]
  )
  fun json() {
    val buildConfigFile = createBuildConfigFile(false)
    println(ConfigUtilities.getJson(buildConfigFile.result.redactedConfig))
  }

  /**
   * Registers every sensitive leaf under a value as a token: objects and lists recurse, and
   * strings are always added. A number is added only if its text is longer than three characters,
   * so 1234 is redacted but 443 is not. Booleans and nulls are ignored.
   */
  private fun redact(config: ConfigValue) {
    when (config.valueType()) {
      ConfigValueType.OBJECT -> (config as ConfigObject).forEach { (_, v) -> redact(v) }
      ConfigValueType.LIST -> (config as ConfigList).forEach { redact(it) }
      ConfigValueType.STRING -> redactToken(config.unwrapped() as String)
      ConfigValueType.NUMBER -> {
        ((config.unwrapped() as Number).toString()).also { n ->
          if (n.length > 3) redactToken(n)
        }
      }
      else -> {
      }
    }
  }
}
