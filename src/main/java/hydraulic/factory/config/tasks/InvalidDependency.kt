package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask

/** Thrown for a task that another task depends on for a path, but that yields none. */
class InvalidDependency(val task: BuildTask) : Exception("Task ${task.cliName} doesn't yield a path.")
