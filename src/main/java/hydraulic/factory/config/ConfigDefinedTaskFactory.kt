/*
 * Turns task definitions in a config into BuildTask instances by reflection. fromGroup passes each
 * object-valued entry to from, which resolves a class from the "by" key: first as a fully
 * qualified name, then as a short kebab-case name looked up in the scanned packages, and otherwise
 * the default task class. The class is then built through a one-argument constructor that takes a
 * ConfigDefinedTask. Packages must already be defined in the class loader before addScannedPackage
 * accepts them; the built-in package is registered at construction.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueType

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.utils.error.UserError

import java.lang.reflect.InvocationTargetException

import org.tinylog.kotlin.Logger

/** Creates [BuildTask]s from the task definitions in a config. */
class ConfigDefinedTaskFactory(
    private val buildContext: BuildContext,
    classLoader: ClassLoader? = null,
    private val defaultTask: Class<BuildTask>? = null
) {
    /**
     * When no loader is passed, the one that loaded this factory is used for both package checks
     * and class lookups.
     */
    private val classLoader = classLoader ?: this::class.java.classLoader

    /** Class names in these packages may be left out ([BuildTask] implementors). */
    private val packages = HashSet<Package>()

    init {
        val builtInTasksPackage = "hydraulic.factory.config.tasks"
        // Loading a class makes sure the package is defined in the class loader.
        Class.forName("$builtInTasksPackage.ExecTask")
        // The built-in package is always scanned, so short names such as "exec" resolve without
        // any user packages.
        addScannedPackage(builtInTasksPackage)
    }

    fun addScannedPackage(name: String) {
        // Fails with IllegalArgumentException if no class from the package has been loaded yet,
        // and adds the package only on success.
        require(
            classLoader.getDefinedPackage(name)?.also {
                packages.add(it)
            } != null
        ) {
            "Package $name not yet loaded."
        }
    }

    fun fromGroup(config: Config): List<BuildTask> {
        // Each entry key becomes the task's CLI name; entries whose values aren't objects are
        // skipped without error.
        return config.root().filterValues {
            it.valueType() == ConfigValueType.OBJECT
        }.mapValues { (k, v) ->
            from(k, (v as ConfigObject).toConfig())
        }.values.toList()
    }

    fun from(cliName: String, config: Config): BuildTask =
        try {
            var taskClass: Class<out BuildTask>? = defaultTask
            if (config.hasPath("by")) {
                val clsName = config.getString("by")
                // A class that is found but doesn't implement BuildTask throws ClassCastException
                // here, which isn't caught.
                taskClass = try {
                    Class.forName(clsName, true, classLoader).asSubclass(BuildTask::class.java)
                } catch (cnfe: ClassNotFoundException) {
                    "$clsName-task".splitByStyle(CasingStyle.KEBAB_CASE)
                        .joinWithCasingStyle(CasingStyle.PASCAL_CASE)
                        .let { classNameToTry ->
                            packages.firstNotNullOfOrNull {
                                // Example: "by = exec" becomes "exec-task", then "ExecTask", tried
                                // as "hydraulic.factory.config.tasks.ExecTask".
                                val qualifiedName = "${it.name}.$classNameToTry"
                                try {
                                    Class.forName(qualifiedName, true, classLoader)
                                        .asSubclass(BuildTask::class.java)
                                        .also {
                                            Logger.trace { "Task class $clsName matches for $qualifiedName" }
                                        }
                                } catch(cnfe: ClassNotFoundException) {
                                    null
                                }
                            } ?: taskClass ?: throw UserError( // the default task class is kept if no package matches
                                "Class name $classNameToTry not found in any configured package (tried ${
                                    packages.joinToString()
                                })"
                            )
                        }
                }
            }

            // No "by" key and no default task class means there is nothing to build.
            val resolvedTaskClass = taskClass ?: throw UserError(
                "The 'by' key is missing in the task definition for $cliName"
            )
            (resolvedTaskClass.constructors.find {
                // Takes the first constructor with one parameter that can accept a
                // ConfigDefinedTask.
                it.parameterCount == 1 &&
                        ConfigDefinedTask::class.java.isAssignableFrom(it.parameterTypes[0])
            } ?: throw IllegalStateException("Task ${resolvedTaskClass.name} doesn't have a compatible constructor - not meant to be config defined?")
                    ).newInstance(
                    ConfigDefinedTask(
                        buildContext,
                        cliName,
                        config
                    )
                ) as BuildTask
        } catch (t: InvocationTargetException) {
            // Rethrows what the task constructor threw, such as a UserError, rather than the
            // reflection wrapper.
            throw t.cause!!
        }
}
