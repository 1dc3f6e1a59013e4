/*
 * Holds a task's raw config section under its command-line name. It has no dependencies and
 * doesn't use the console. Building it always throws, and only its optional description key is
 * read.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import java.util.ResourceBundle

/** A task's definition in the build file; the task class named by its `by` key wraps it. */
class ConfigDefinedTask(val buildContext: BuildContext, override val cliName: String, val config: Config) : BuildTask {
    override val taskDisplayName: String get() = cliName
    override val taskDependencies: TaskDependencies get() = TaskDependencies(emptyList())
    override val usesConsole: Boolean get() = false

    /**
     * Null when the section has no description key.
     */
    override fun description(translations: ResourceBundle?): String? = config.read<String>("description")

    override fun build(shell: Shell) = throw UnsupportedOperationException("The definition of $cliName can't be built itself.")

    override fun toString() = cliName
}
