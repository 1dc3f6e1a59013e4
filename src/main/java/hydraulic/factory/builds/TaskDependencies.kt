package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/** The tasks that must run before a task, in their given order. */
class TaskDependencies(tasks: Iterable<BuildTask>) : Set<BuildTask> by tasks.toSet()
