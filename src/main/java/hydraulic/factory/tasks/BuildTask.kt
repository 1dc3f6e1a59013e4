package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell
import java.util.ResourceBundle

interface BuildTask {
    /** The name that selects the task on the command line. */
    val cliName: String
    val taskDisplayName: String
    val taskDependencies: TaskDependencies
    val usesConsole: Boolean

    fun description(translations: ResourceBundle?): String?

    fun build(shell: Shell)
}

interface BuildTaskWithResult<T> : BuildTask {
    val result: T
}
