/*
 * Picocli fills the option and task-name fields, then calls run. With no names given, run lists
 * the tasks. Otherwise it orders the named tasks depth-first so that each one follows its
 * dependencies, and builds them in that order. Cached tasks go through their cache, while the
 * others get a fresh Shell in the output folder. execute swaps System.out and System.err for
 * line-buffered streams that mask the registered tokens, and it puts the originals back even when
 * the command fails.
 */
package hydraulic.factory.builds

import com.typesafe.config.ConfigException
import dev.progress4j.utils.ProgressTracker
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** A command line build program: lists the build's tasks, or runs the named ones after their dependencies. */
@CommandLine.Command(name = "factory", mixinStandardHelpOptions = true)
abstract class BuildSystemApplication : Runnable {
    @CommandLine.Option(names = ["-f", "--file"], description = ["The build file (default: factory.conf)."])
    var buildFile: Path? = null

    val buildFilePathOrDefault: Path get() = buildFile ?: Path.of("factory.conf")

    @CommandLine.Option(names = ["--untrusted"], description = ["Run no programs and define no tasks from the build file."])
    var untrustedBuildFile = false

    @CommandLine.Parameters(paramLabel = "TASK", description = ["The tasks to run; with none, the tasks are listed."])
    var taskNames: List<String> = mutableListOf()

    val pathToConfiguration: Path = Path.of(System.getProperty("user.home"), ".config", "factory")

    var progressTracker = ProgressTracker { completed, expected, message -> Logger.debug { "[$completed/$expected] $message" } }

    /**
     * Lazy because picocli sets buildFile after construction; the task lookup is deferred in the
     * same way.
     */
    val buildContext: BuildContext by lazy {
        BuildContext(buildFilePathOrDefault.toAbsolutePath().normalize().parent) { getInvokableTasks() }
    }

    private val redactedTokens = ConcurrentHashMap.newKeySet<String>()

    /** Masks [token] as `<redacted>` in everything the program prints. */
    fun redactToken(token: String) {
        // Empty tokens are ignored, because replacing an empty string would insert the mask
        // between every character.
        if (token.isNotEmpty()) redactedTokens += token
    }

    /** Called after the command line is parsed, before the command runs. */
    open fun preprocessArgs() {}

    abstract fun getInvokableTasks(): Set<BuildTask>

    fun execute(args: Array<String>): Int {
        val (out, err) = System.out to System.err
        System.setOut(redacting(out))
        System.setErr(redacting(err))
        try {
            return CommandLine(this)
                .setExecutionStrategy { preprocessArgs(); CommandLine.RunLast().execute(it) }
                .setExecutionExceptionHandler { e, _, _ ->
                    if (e !is UserError && e !is ConfigException && e !is NoSuchFileException) throw e
                    System.err.println("Error: ${e.message}")
                    1
                }
                .execute(*args)
        } finally {
            // Flushing first sends any unfinished last line through redaction before the original
            // streams return.
            System.out.flush()
            System.err.flush()
            System.setOut(out)
            System.setErr(err)
        }
    }

    override fun run() {
        val tasks = getInvokableTasks()
        if (taskNames.isEmpty()) {
            tasks.sortedBy { it.cliName }.forEach { task -> println(task.cliName + (task.description(null)?.let { "  $it" } ?: "")) }
            return
        }
        val ordered = LinkedHashSet<BuildTask>()
        // Depth-first walk. path is the chain from the named task, so meeting a task already on it
        // means a cycle. A task joins ordered only after its dependencies, and a task already
        // there is skipped. For example, if A needs B and B needs C, the order is C, B, A.
        fun visit(task: BuildTask, path: List<BuildTask>) {
            if (task in ordered) return
            UserError.verify(task !in path, "Dependency cycle: " + (path + task).joinToString(" -> ") { it.cliName })
            task.taskDependencies.forEach { visit(it, path + task) }
            ordered += task
        }
        val named = taskNames.map { name ->
            tasks.find { it.cliName == name } ?: throw UserError("No task named $name. Tasks: " + tasks.joinToString { it.cliName })
        }
        named.forEach { visit(it, emptyList()) }
        for (task in ordered) {
            if (task is CachedTreeTask) task.buildCached()
            else Shell.at(buildContext.outputDirectory).use { shell ->
                shell.progressTracker = progressTracker
                task.build(shell)
            }
        }
        // After all builds, each named task whose result is a Path prints it.
        named.forEach { task -> ((task as? BuildTaskWithResult<*>)?.result as? Path)?.let(::println) }
    }

    /** A stream that writes to [target] a line at a time, with the redacted tokens masked. */
    private fun redacting(target: PrintStream) = PrintStream(object : OutputStream() {
        // Bytes collect until a newline, so a token written over several calls is masked as a
        // whole.
        private val line = ByteArrayOutputStream()

        override fun write(b: Int) {
            line.write(b)
            if (b == '\n'.code) flush()
        }

        // Masks and emits whatever is buffered, then clears the buffer.
        override fun flush() {
            target.print(redactedTokens.fold(line.toString()) { text, token -> text.replace(token, "<redacted>") })
            target.flush()
            line.reset()
        }
    }, true)
}
