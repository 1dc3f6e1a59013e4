package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

/** Where a build runs: the build file's folder, its output and cache folders, and the build's tasks. */
class BuildContext(val originDirectory: Path, private val tasks: () -> Collection<BuildTask>) {
    val configOriginPathPrefixToken = "./"

    /** Where uncached tasks run. */
    val outputDirectory: Path get() = originDirectory.resolve("output")

    val cacheDirectory: Path get() = outputDirectory.resolve(".cache")

    data class ResolvedPath(val result: Path, val task: BuildTask?, val pathInTask: String?)

    /**
     * A spec starting with [configOriginPathPrefixToken] is a path relative to the origin; else a spec whose first
     * segment names another task points into that task's result; else it is a path relative to the origin.
     */
    fun resolvePath(requester: BuildTask, spec: String): ResolvedPath {
        val result = originDirectory.resolve(spec).normalize()
        if (spec.startsWith(configOriginPathPrefixToken)) return ResolvedPath(result, null, null)
        val name = spec.substringBefore('/')
        val task = tasks().find { it.cliName == name && it.cliName != requester.cliName }
            ?: return ResolvedPath(result, null, null)
        return ResolvedPath(result, task, spec.substringAfter('/', ".").ifEmpty { "." })
    }
}
