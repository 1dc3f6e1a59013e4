package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ExecIncluder
import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.verifyExists
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError

import java.nio.file.Path

import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile

import org.tinylog.kotlin.Logger

/**
 * Loads a build config file and exposes the resulting [view][BuildConfigFile.view], which is needed for the
 * config defined tasks.
 *
 * @constructor Loads the build config file together with the user defaults file.
 * @param buildFile a [Path] for the "main" build file. [verifyExists] must succeed for this path, and it must be a
 * readable regular file.
 * @param userDefaultsPath a [Path] to a file that is loaded along with the build file.
 * @param converters a list of config view implementations used to produce the view.
 * @param customization a lambda to modify the loader before the build config file is loaded.
 */
class BuildConfigFile<C: BaseConfigView>(
    buildFile: Path,
    userDefaultsPath: Path,
    converters: List<(config: Config, originDescription: ConfigOrigin) -> C>,
    customization: VersionedConfigFileLoader<C>.() -> Unit
) {
    private val loader: VersionedConfigFileLoader<C>

    /** The result of loading the build config. */
    val result: VersionedConfigFileLoader.Result<C>

    /** The config view taken from [result]. */
    val view: C

    init {
        loader = VersionedConfigFileLoader<C>().apply {
            // When the app.dir system property is unset this key holds the literal text "null"
            // rather than being absent.
            extraKeys["internal.resources-dir"] = System.getProperty("app.dir") ?: "null"
            unimportantKeys.add("internal")
            addMissingSchemaVersion = true
            // Runs after the defaults above, so a customization can override any of them.
            customization()
        }

        // Each layer turns one kind of loader failure into a UserError. The future-key handler is
        // innermost, so it sees that exception before the general SchemaException handler does.
        result = try {
            try {
                // Existence is checked first, so a missing file is reported by verifyExists rather
                // than as unreadable.
                buildFile.verifyExists()
                UserError.verify(
                    buildFile.isRegularFile() && buildFile.isReadable(),
                    "Build config $buildFile isn't readable."
                )
                try {
                    Logger.debug { "(Re)loading build config" }
                    loader.load(
                        converters,
                        buildFile,
                        userDefaultsPath
                    )
                } catch (e: UsingKeyFromFutureSchemaException) {
                    // Tells the user which schema version the key needs instead of showing the raw
                    // loader error.
                    throw UserError(
                        "Using the config key `${e.newKey}` requires you to set `${loader.schemaVersionKey}` to " +
                                "${e.addedInVersion} or above."
                    )
                }
            } catch (e: VersionedConfigFileLoader.SchemaException) {
                throw UserError(e)
            }
        } catch (e: ExecIncluder.Disabled) {
            throw UserError(e)
        }

        view = result.view
    }

    fun constructConfigDefinedTasks(
        buildContext: BuildContext,
        userDefinedTaskPackages: Set<String>
    ): Set<BuildTask> {
        // Without a tasks section no factory is created, so no packages are scanned.
        return if (!view.outerConfig.hasPath("tasks")) emptySet()
        else ConfigDefinedTaskFactory(buildContext).apply {
            // Task classes in these packages may then be named in short form under the by key.
            userDefinedTaskPackages.forEach {
                addScannedPackage(it)
            }
        }.let { tasksFactory ->
            val taskDefs = view.outerConfig.getConfig("tasks")
            // Tasks are built even when untrusted, so their constructors run and definition errors
            // still surface. The count is also needed for the warning below.
            val tasks = tasksFactory.fromGroup(taskDefs)
            if (loader.untrusted) {
                PrintUtils.printWarning(
                    "Build has ${tasks.size} config defined task(s) which will be ignored due to the --untrusted " +
                            "flag."
                )
                // Untrusted builds drop every config defined task.
                emptySet()
            } else {
                Logger.debug {
                    "There are ${tasks.size} config defined task(s):\n" + tasks.bulletedList { it.cliName }
                }
                tasks.toSet()
            }
        }
    }
}
