package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists

interface SummarizablePathTask : BuildTaskWithResult<Path>, Summarizable

/**
 * A task whose output folder is kept in the cache under the hash of its class, version and [cacheKey]: it is
 * built only when no entry for that hash exists.
 */
abstract class CachedTreeTask(private val buildContext: BuildContext, private val version: Int) : SummarizablePathTask {
    abstract val cacheKey: String

    override val taskDependencies: TaskDependencies
        get() = TaskDependencies(emptyList())

    /** The result for an entry of the cache. */
    open fun loadFrom(cacheEntry: Path): Path = cacheEntry

    private val keyHash: String by lazy {
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("${javaClass.name}\n$version\n$cacheKey".toByteArray()))
    }

    override fun summarize() = "$cliName [$keyHash]"

    private var loadedResult: Path? = null

    override val result: Path
        get() = checkNotNull(loadedResult) { "Task $cliName hasn't run yet." }

    /** Builds the entry in a fresh temporary folder unless it already exists, then loads the result from it. */
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    fun buildCached() {
        val entry = buildContext.cacheDirectory.resolve(keyHash)
        if (!entry.exists()) {
            val temporary = Files.createTempDirectory(Files.createDirectories(buildContext.cacheDirectory), ".build-")
            try {
                Shell.at(temporary).use { build(it) }
                Files.move(temporary, entry, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                if (temporary.exists()) temporary.deleteRecursively()
            }
        }
        loadedResult = loadFrom(entry)
    }
}
