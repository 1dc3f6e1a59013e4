/*
 * Makes a config-defined exec task cacheable by wrapping an `ExecTask` in a `CachedTreeTask` and
 * forwarding the `BuildTask` members to it. The cache key joins the configured key entries, with
 * each existing file fingerprinted, and the exec task's command summary. On a cache hit,
 * `loadFrom` replays the saved stdout and stderr instead of running the commands.
 */
package hydraulic.factory.config.tasks

import hydraulic.config.optOr
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.readText

class CachedExecTask
/**
 * Wraps an ExecTask so that its results are cached.
 */
private constructor(private val delegate: ConfigDefinedTask, val execTask: ExecTask) :
  CachedTreeTask(delegate.buildContext, 1),
  BuildTask by execTask {

  init {
    execTask.changeWorkingDirectory = false
  }

  // Defaults to a single "auto" entry; an entry may hold several lines.
  val key: List<String> by delegate.config.optOr(listOf("auto"))

  override val cacheKey: String by lazy {
    // Relative key paths resolve against the directory holding the config file that defined this
    // task.
    Shell.at(Paths.get(delegate.config.origin().filename()).parent).use { shell ->
      buildString {
        if (key.isNotEmpty()) {
          appendLine()
          appendLine("## Config-derived cache key")
          appendLine()
          // For the key ["auto\nfoo.txt"], the lines "auto" and "foo.txt" are produced; "auto" is
          // then replaced by the absolute paths of existing files named in the exec arguments.
          val precomputedElements = key
            .flatMap { it.splitToLineList().filter { it.isNotBlank() } }
            .flatMap {
              when (it) {
                "auto" ->
                  execTask.existingFilesInArguments.map { it.toAbsolutePath().toString() }
                else ->
                  listOf(it)
              }
            }

          // Files that exist are fingerprinted; anything else is used as-is.
          safeParallelStream(precomputedElements).map {
            // If resolving or hashing a path fails, the raw text is used, so the key is still
            // built.
            runCatching {
              val file = shell.path(it)
              if (shell.exists(file)) {
                "$it [${shell.hash(file, "fingerprint-metadata")}]"
              } else {
                it
              }
            }.getOrElse { _ ->
              it
            }
          }.toList().forEach {
            appendLine(it)
          }
          appendLine()
        }
        appendLine("## Commands")
        appendLine()
        append(execTask.summarize())
      }
    }
  }

  // The "stdout" and "stderr" names match the files that `loadFrom` reads from a cache entry.
  constructor(delegate: ConfigDefinedTask) : this(
    delegate,
    ExecTask(delegate, "stdout", "stderr")
  )

  override val taskDependencies: TaskDependencies
    get() = execTask.taskDependencies

  // A missing output file is skipped; the entry path itself is returned as the result.
  override fun loadFrom(cacheEntry: Path): Path {
    val stdout = cacheEntry.resolve("stdout")
    if (Files.exists(stdout)) {
      println(stdout.readText())
    }
    val stderr = cacheEntry.resolve("stderr")
    if (Files.exists(stderr)) {
      System.err.println(stderr.readText())
    }
    return cacheEntry
  }

  override fun toString(): String = delegate.toString()

}
