/*
 * Builds an output directory by copying or extracting a list of inputs, which are local files and
 * the results of other tasks, gathered by a subclass. Subclasses fill the import list in
 * calculateImports, usually through importFromInputDefinitions and importURL, which turn specs
 * into task imports or volatile file imports. The list is calculated once, on first use by
 * taskDependencies, hasImports or cacheKey, and build requires that to have happened already. The
 * cache key joins the summaries of all imports, so a change in a task summary, file fingerprint,
 * destination, remap spec, extract count or optional flag changes it. build then walks the imports
 * in order, extracting archives and copying everything else into the shell directory.
 */
package hydraulic.factory.config

import hydraulic.app.printables.warnOnce
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.LinkedList
import java.util.concurrent.Callable

import kotlin.io.path.div
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.relativeTo

import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * A basic task that creates a new directory containing the inputs provided, copying files and extracting archives.
 *
 * This task is cacheable, and assumes that if the immediate input files (files on disk, the results
 * of other tasks, and task parameters) don't change, then the layout of the output from running the
 * task won't change (even if the contents or existence of files in the file tree for certain inputs
 * might change).
 */
abstract class AbstractLayoutTreeTask(
    protected val buildContext: BuildContext,
    version: Int,
) : CachedTreeTask(buildContext, version) {

    /**
     * Filled only by importVolatileFile and importTask, in call order, and build processes the
     * entries in that same order.
     */
    private val imports = LinkedList<Import>()
    /**
     * Set only after calculateImports returns, so a call that throws leaves the flag false.
     */
    private var hasCalculatedImports = false

    /**
     * If this is true, an error will be thrown if this task is run without any inputs.
     */
    var zeroImportsAreAnError: Boolean = true

    /**
     * Reading it.task invokes each task lambda, so the tasks of all task imports are created here.
     * Volatile file imports add no dependencies.
     */
    override val taskDependencies by lazy {
        @Suppress("LeakingThis")
        maybeCalculateImports()
        TaskDependencies(
            imports.filterIsInstance<Import.Task>().map { it.task } + super.taskDependencies
        )
    }

    /**
     * Subclasses implement this by calling the import methods. It runs at most once per instance
     * once it has returned normally, through maybeCalculateImports.
     */
    protected abstract fun calculateImports()
    private fun maybeCalculateImports() {
        if (hasCalculatedImports) {
            return
        }
        calculateImports()
        hasCalculatedImports = true
    }

    /**
     * Triggers the import calculation if needed, so it can be called before build or cacheKey.
     */
    fun hasImports(): Boolean {
        @Suppress("LeakingThis")
        maybeCalculateImports()
        return imports.isNotEmpty()
    }

    @JvmOverloads
    protected fun importVolatileFile(
        path: Path,
        dest: Path = Path.of("."),
        remapSpec: List<String>? = null,
        extractTimes: Int?,
        optional: Boolean,
    ) {
        // The path is only recorded here. Whether it is readable is checked later, in build.
        imports.add(Import.VolatileFile(path, dest, remapSpec, extractTimes, optional))
    }

    @JvmOverloads
    protected fun importTask(
        task: Callable<SummarizablePathTask>,
        dest: Path = Path.of("."),
        remapSpec: List<String>? = null,
        rootPathInTask: String? = null,
        extractTimes: Int? = null,
        optional: Boolean = false,
    ) {
        // A null root becomes ".", so a directory result from the task is imported as a whole.
        imports.add(Import.Task(task, dest, remapSpec, rootPathInTask ?: ".", extractTimes, optional))
    }

    /**
     * Each import contributes its toString line, which includes its summary. That means task
     * summaries and file fingerprints are computed here, in parallel.
     */
    override val cacheKey: String get() {
        @Suppress("LeakingThis")
        maybeCalculateImports()
        return imports
            .safeParallelStream()
            .map { it.toString() }
            .toList()
            .bulletedList()
    }

    /**
     * Called when an input file couldn't be read at runtime. Warns if the input is optional, throws otherwise.
     */
    open fun handleMissingInput(src: Path, optional: Boolean) {
        // The exception is built only to look up a similarly named file for the hint, and it is
        // never thrown.
        val similarFile = ExtendedNoSuchFileException(src, null).mostSimilarFileName

        val msg = "Input doesn't exist or isn't readable: $src" +
            if (similarFile != null) {
                "\nDid you mean: $similarFile"
            } else {
                ""
            }

        // A missing optional input only warns, and build moves on without counting it as a valid
        // import.
        if (optional) {
            msg.warnOnce()
        } else {
            throw UserError(msg)
        }
    }

    /**
     * Matched against the end of the file name, so "a.tar.gz" matches ".tar.gz" and "a.TAR"
     * matches nothing.
     */
    private val autoExtractExtensions = setOf(
        ".zip",
        ".tar",
        ".tar.gz",
        ".tar.bz2",
        ".tar.Z",
        ".tar.xz",
    )

    /**
     * Copy all inputs into the shell directory.
     */
    override fun build(shell: Shell) {
        with(shell) {
            // These settings stay on the shell for the whole build.
            shell.symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
            shell.loggingLevel = Level.OFF

            // build relies on imports calculated earlier, through taskDependencies or cacheKey.
            // Otherwise this throws IllegalStateException.
            check(hasCalculatedImports)
            if (zeroImportsAreAnError) {
                // This only checks that something was imported. Readability is checked after the
                // loop.
                UserError.verify(imports.isNotEmpty(), "You must have at least one input.")
            }
            var atLeastOneValidImport = false
            imports.forEach { import ->
                val src = import.path
                if (!Files.isReadable(src)) {
                    handleMissingInput(src, import.optional)
                } else {
                    atLeastOneValidImport = true

                    val dest = import.dest.toString()
                    // A destination that is absolute or starts with a backslash loses its first
                    // character and is placed under the shell directory. For example, "/lib"
                    // becomes dir/lib and "\conf" becomes dir/conf.
                    val path = if (import.dest.isAbsolute || (dest.isNotEmpty() && dest[0] == '\\')) {
                        shell.dir() / Path.of(dest.drop(1))
                    } else {
                        shell.dir() / import.dest
                    }
                    Logger.debug("Copy/extract input: $src -> ${path.relativeTo(shell.dir())}")

                    // Regular files that turn out to be archives get extracted, everything else is copied.
                    if (!src.isRegularFile() ||
                        !maybeExtractArchive(shell, src, path, import)
                    ) {
                        // copyOptions is shared shell state, so it is set for every copy. A null
                        // spec clears the remap left by an earlier import.
                        shell.copyOptions.remapSpec = import.remapSpec.remapSpecFromList()
                        shell.cp(src, path)
                    }
                }
            }
            if (zeroImportsAreAnError) {
                UserError.verify(atLeastOneValidImport, "You must have at least one readable input.")
            }
        }
    }

    /**
     * Joins the rules with newlines into one spec text. A null list stays null, meaning no remap.
     */
    private fun List<String>?.remapSpecFromList(): RemapSpec? {
        return if (this != null) {
            RemapSpec(joinToString("\n"))
        } else {
            null
        }
    }

    /**
     * For example, 3 gives "3 times".
     */
    private fun multiplicative(times: Int): String {
        return if (times == 1) {
            "once"
        } else if (times == 2) {
            "twice"
        } else {
            "$times times"
        }
    }

    /**
     * Determines if a particular file is an archive, and extract it if it is.
     */
    private fun maybeExtractArchive(
        shell: Shell,
        src: Path,
        dest: Path,
        anImport: Import
    ): Boolean {
        // Zero means never extract, and false makes build copy the file as it is.
        val extractTimes = anImport.extractTimes
        if (extractTimes == 0) {
            return false
        }

        // Lazy, so the content type is probed only when neither an explicit count nor a known
        // extension already decided. An unknown type falls back to a value that matches neither
        // archive type.
        val contentType by lazy {
            Files.probeContentType(src) ?: "application/octet-stream"
        }
        // Any explicit, non-zero extract count forces extraction, whatever the name or type.
        if (
            extractTimes != null ||
            autoExtractExtensions.any { ext -> src.name.endsWith(ext) } ||
            contentType == "application/x-tar" ||
            contentType == "application/zip"
        ) {
            shell.mkdir(dest)
            var finalSrc = src
            // A null count, meaning auto-detected, gives one pass.
            val times = extractTimes ?: 1
            check(times >= 1)
            // Extraction runs in temporary directories. The first times - 1 passes each must yield
            // exactly one regular file in a directory of its own, with no skipped root or remap
            // left from an earlier import, and the last pass extracts into dest. For example,
            // times = 3 unwraps twice in temporary directories, then extracts the third archive
            // into dest.
            shell.cd(shell.mktmp()) {
                // Intermediate passes must see the archive's raw layout. A remap left on the
                // shared options from an earlier import would change what ls finds.
                shell.extractOptions.skipSingleRoot = false
                shell.extractOptions.remapSpec = null
                repeat(times - 1) {
                    val passDir = shell.mktmp()
                    shell.extract(finalSrc, passDir)
                    val ls = shell.cd(passDir) { shell.ls() }
                    // Zero entries or more than one entry both fail here, and the message lists
                    // what was found.
                    finalSrc = ls.singleOrNull()
                        ?: throw UserError(
                            """
                            Input archive '${finalSrc.fileName}' was requested to be extracted ${
                                multiplicative(times)
                            } but didn't contain a single embedded archive.
                            Please note that remap specs only apply to the final extracted archive.
                             
                            Found inside: ${ls.joinToString()}
                        """.trimIndent()
                        )
                    // A single directory cannot be extracted again, so it is rejected too.
                    if (!finalSrc.isRegularFile()) {
                        throw UserError(
                            "Input archive '${src.fileName}' was requested to be extracted ${
                                multiplicative(times)
                            } but after ${it + 1} iterations the single output '${finalSrc.fileName}' is not an archive."
                        )
                    }
                }
                // Only the final pass unwraps a single root directory and applies the import's
                // remap spec.
                shell.extractOptions.skipSingleRoot = true
                shell.extractOptions.remapSpec = anImport.remapSpec.remapSpecFromList()
                finalSrc.verifyIsExistingFile()
                shell.extract(finalSrc, dest)
            }
            // true tells build that dest is already filled, so the file is not copied as well.
            return true
        } else {
            return false
        }
    }

    /**
     * Specs without ':', '*', '?' or '{' are first resolved by the build context. Those that
     * resolve to a task become task imports and are removed from the working list. Everything
     * left, including anything with a scheme, is expanded to URLs afterwards.
     */
    protected fun importFromInputDefinitions(inputs: List<InputDefinition>) {
        val tempMutableInputs = inputs.toMutableList()
        tempMutableInputs.listIterator().let {
            while (it.hasNext()) {
                val input = it.next()
                val spec = input.originalSpec
                if (spec.none { c -> c == ':' || c == '*' || c == '?' || c == '{' }) {
                    // No complicated string magic, possibly maps to a task
                    val resolved = buildContext.resolvePath(this, spec)
                    val maybeTask = resolved.task
                    if (maybeTask != null) {
                        UserError.verify(
                            maybeTask is SummarizablePathTask,
                            "The input path ${resolved.result} " +
                                "points at a task that isn't a SummarizablePathTask " +
                                "(${maybeTask::class.java.name})."
                        )
                        // The lambda returns the task that was already resolved. checkNotNull
                        // requires the resolver to give a path inside the task whenever it returns
                        // a task.
                        importTask(
                            { maybeTask as SummarizablePathTask },
                            Path.of(input.to),
                            input.remapSpec,
                            checkNotNull(resolved.pathInTask),
                            input.extractTimes,
                            input.optional
                        )
                        it.remove()
                    }
                }
            }
        }

        // Each file matched by a wildcard or braces gets its own name appended to a non-blank "to".
        // For example, to = "libs" and a match a.jar give "libs/a.jar".
        val resolvedURLs = tempMutableInputs.map { inputDefinition ->
            inputDefinition.expandToURLs(buildContext.originDirectory).map { url ->
                val placedDefinition = if (
                    inputDefinition.originalSpec.any { it in "*?{" } &&
                    url.scheme == "file" &&
                    inputDefinition.to.isNotBlank()
                ) {
                    // For example, to = "libs" and a matched file a.jar give "libs/a.jar".
                    inputDefinition.copy(
                        to = "${inputDefinition.to}/${Paths.get(url).name}"
                    )
                } else {
                    inputDefinition
                }

                // A spec that expands to several URLs yields several pairs, and flatten merges
                // them in input order.
                url to placedDefinition
            }
        }.flatten()

        // Each URL becomes one import, in the order of the definitions.
        resolvedURLs.forEach { (url, inputDefinition) ->
            importURL(
                url,
                inputDefinition.to,
                inputDefinition.remapSpec,
                extractTimes = inputDefinition.extractTimes,
                httpHeaders = inputDefinition.httpHeaders,
                optional = inputDefinition.optional,
            )
        }
    }

    /**
     * File URLs become volatile file imports, and URLs with a download protocol become task
     * imports. Any other scheme throws a UserError.
     */
    protected open fun importURL(
        url: URI,
        dest: String = ".",
        remapSpec: List<String>? = null,
        mirrors: List<URI> = emptyList(),
        tryInOrder: Boolean = false,
        extractTimes: Int? = null,
        httpHeaders: Map<String, String> = emptyMap(),
        optional: Boolean = false,
        repeatOnFailure: Boolean = false,
    ): DownloadTask? {
        when (val scheme = url.scheme) {
            "file" -> {
                // Paths.get on a file URI gives an absolute path, and resolving an absolute path
                // returns it unchanged.
                val src = buildContext.originDirectory.resolve(Paths.get(url).toString())
                importVolatileFile(
                    src,
                    Path.of(dest),
                    remapSpec,
                    extractTimes,
                    optional,
                )
            }
            in DownloadTask.supportedProtocols -> {
                // The task is created right away, and the lambda always returns this same
                // instance.
                val downloadTask = DownloadTask(
                    buildContext,
                    url,
                    mirrors,
                    tryInOrder,
                    httpHeaders,
                    repeatOnFailure,
                )
                importTask(
                    { downloadTask },
                    Path.of(dest),
                    remapSpec,
                    extractTimes = extractTimes,
                    optional = optional,
                )
                // Only downloads return their task. File imports fall through to null.
                return downloadTask
            }
            else -> {
                throw UserError("Unsupported URL protocol `${url.scheme}`")
            }
        }
        return null
    }

    /**
     * Holds the per-import settings shared by both kinds. toString is the import's line in the
     * cache key.
     */
    private sealed class Import(
        val dest: Path,
        val remapSpec: List<String>?,
        val extractTimes: Int?,
        val optional: Boolean,
    ) : Summarizable {
        abstract val path: Path

        class Task(
            private val taskLambda: Callable<SummarizablePathTask>,
            dest: Path,
            remapSpec: List<String>?,
            val rootPathInTask: String,
            extractTimes: Int?,
            optional: Boolean,
        ) : Import(dest, remapSpec, extractTimes, optional) {
            /**
             * The lambda is invoked only once, on first access.
             */
            val task by lazy {
                taskLambda.call()
            }

            /**
             * rootPathInTask is applied only when the task result is a directory. For a file
             * result it is ignored.
             */
            override val path: Path
                get() {
                    val basePath = task.result
                    return if (basePath.isDirectory()) {
                        basePath / rootPathInTask
                    } else {
                        basePath
                    }
                }

            override fun summarize() = "${task.summarize()} -> $dest"
        }

        class VolatileFile(
            override val path: Path,
            dest: Path,
            remapSpec: List<String>?,
            extractTimes: Int?,
            optional: Boolean,
        ) : Import(dest, remapSpec, extractTimes, optional) {
            /**
             * Computed once per import and then reused, so later changes to the file do not alter
             * this summary. A missing file gives a fixed text instead of a hash.
             */
            private val fingerprint by lazy {
                if (path.notExists()) {
                    "non-existent"
                } else {
                    Shell.at(Path.of(".")).use {
                        it.hash(path, "fingerprint-metadata")
                    }
                }
            }

            override fun summarize() = "$fingerprint -> $dest"
        }

        /**
         * Produces lines such as "[summary] /in/a.zip (extract once) (optional)", followed by one
         * indented line for each remap rule.
         */
        override fun toString() = buildString {
            append('[')
            append(summarize())
            append("] $path")
            // Any count below -1 throws IllegalStateException here.
            check((extractTimes ?: 0) >= -1)
            when (extractTimes) {
                null -> {}
                0 -> append(" (never extract)")
                1 -> append(" (extract once)")
                2 -> append(" (extract twice)")
                else -> append(" (extract $extractTimes times)")
            }
            if (optional) {
                append(" (optional)")
            }
            if (remapSpec != null) {
                append('\n')
                append(remapSpec.joinToLines("  Remap rule: "))
            }
        }
    }
}
