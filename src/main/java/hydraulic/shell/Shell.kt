/*
 * Holds a mutable current folder, and every relative path argument is resolved against it; cd
 * changes it either for good or for the length of a block. Copy and extract both end in copyTree,
 * which applies an optional RemapSpec and the symlink policy to each file; extract first unpacks
 * into a folder made by mktmp. Those temporary folders are deleted only by close, so a Shell
 * belongs in a use block. invoke runs programs without a shell and removes trailing redirections
 * from the command first, with threads pumping any streams sent to the log.
 */
package hydraulic.shell

import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.ProgressTracker
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.utils.error.UserError
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.lang.ProcessBuilder.Redirect
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.concurrent.thread
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.relativeTo

class SubprocessFailed(message: String) : Exception(message)

/** Runs programs and file operations relative to a current folder, like a command shell. */
@OptIn(ExperimentalPathApi::class)
class Shell private constructor(private var current: Path) : Closeable {
    companion object {
        /**
         * Creates the folder and its parents, so a shell can open on a path that doesn't exist
         * yet.
         */
        fun at(dir: Path): Shell = Shell(dir.toAbsolutePath().createDirectories())

        /**
         * An optional 2 for stderr, then > or >>, then the target: "2>>log.txt" gives 2, >>,
         * log.txt.
         */
        private val redirection = Regex("(2?)(>>?)(.+)")
    }

    enum class SymlinkFollowing { NEVER, FOLLOW_EXTERNAL }

    class CopyOptions {
        var remapSpec: RemapSpec? = null
    }

    class ExtractOptions {
        var skipSingleRoot = false
        var remapSpec: RemapSpec? = null
    }

    val copyOptions = CopyOptions()
    val extractOptions = ExtractOptions()

    /** With [SymlinkFollowing.FOLLOW_EXTERNAL], links pointing outside a copied tree are copied as their targets. */
    var symLinkFollowing = SymlinkFollowing.NEVER

    /** The level the shell's own operations are logged at. */
    var loggingLevel: Level = Level.DEBUG
    var progressTracker: ProgressTracker = IgnoreProgress

    /**
     * Every folder from mktmp is recorded here and deleted in close.
     */
    private val temporaryFolders = mutableListOf<Path>()

    fun dir(): Path = current

    fun path(s: String): Path = current.resolve(s)

    fun exists(p: Path): Boolean = Files.exists(current.resolve(p))

    fun ls(): List<Path> = current.listDirectoryEntries().sorted()

    fun mkdir(p: Path): Path = current.resolve(p).createDirectories().also { log("mkdir $it") }

    /**
     * Made in the system temporary location, not under the current folder.
     */
    fun mktmp(): Path = Files.createTempDirectory("factory-").also { temporaryFolders.add(it) }

    /** Changes into the folder [name], creating it. */
    fun cd(name: String) {
        // The name is resolved against the current folder, so successive cd calls nest.
        current = mkdir(Path.of(name))
    }

    /**
     * Unlike cd(name), this neither creates the folder nor keeps the change: current is restored
     * after block, even if it throws.
     */
    fun <T> cd(path: Path, block: () -> T): T {
        val previous = current
        current = current.resolve(path)
        try {
            return block()
        } finally {
            current = previous
        }
    }

    override fun close() {
        temporaryFolders.forEach { it.deleteRecursively() }
    }

    /**
     * Copies a file into an existing folder under its own name, or else to [dest]; copies a folder's contents into
     * [dest], merging them with what is there. [CopyOptions.remapSpec] applies to the copied paths.
     */
    fun cp(src: Path, dest: Path) {
        val from = current.resolve(src)
        val to = current.resolve(dest)
        log("cp $from $to")
        when {
            from.isDirectory() -> copyTree(from, to, copyOptions.remapSpec)
            // A file copied into a folder is treated as a one-entry tree rooted at its parent, so
            // it keeps its own name and the remap rules see that name.
            to.isDirectory() -> copyTree(from.parent, to, copyOptions.remapSpec, listOf(from))
            else -> copyEntry(from, to.also { it.parent.createDirectories() }, from.parent)
        }
    }

    private fun copyTree(root: Path, dest: Path, remapSpec: RemapSpec?, entries: List<Path>? = null) {
        // Only non-folders are listed and links are not followed, so empty folders are not copied
        // and parent folders are made as needed below.
        val files = entries ?: Files.walk(root).use { walk -> walk.filter { !it.isDirectory(LinkOption.NOFOLLOW_LINKS) }.toList() }
        for (file in files) {
            val relative = file.relativeTo(root).toString()
            // A null from the remap drops the file through continue.
            val target = dest.resolve(if (remapSpec == null) relative else remapSpec.map(relative) ?: continue)
            target.parent.createDirectories()
            copyEntry(file, target, root)
        }
    }

    private fun copyEntry(file: Path, target: Path, root: Path) {
        if (file.isSymbolicLink() && symLinkFollowing == SymlinkFollowing.FOLLOW_EXTERNAL) {
            val linked = file.toRealPath()
            // Only links whose real target lies outside the tree's real root are replaced by a
            // copy of the target; links inside the tree are copied as links.
            if (!linked.startsWith(root.toRealPath())) {
                return if (linked.isDirectory()) copyTree(linked, target, null) else copyEntry(linked, target, linked.parent)
            }
        }
        // NOFOLLOW_LINKS copies a link as a link, and REPLACE_EXISTING lets a copy merge over an
        // existing tree.
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
    }

    /**
     * Extracts a zip or tar archive, possibly compressed, told by its content, into [dest]. [ExtractOptions.skipSingleRoot]
     * leaves out a single top folder and [ExtractOptions.remapSpec] applies to the extracted paths.
     */
    fun extract(archive: Path, dest: Path) {
        val source = current.resolve(archive)
        log("extract $source ${current.resolve(dest)}")
        val unpacked = mktmp()
        BufferedInputStream(Files.newInputStream(source)).use { raw ->
            val input: InputStream = try {
                // The compression format is detected from the leading bytes, which needs the mark
                // support the buffered stream gives; when no format is found, the raw stream is
                // used as it is.
                BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(raw))
            } catch (e: CompressorException) {
                raw
            }
            val entries: ArchiveInputStream<ArchiveEntry> = try {
                ArchiveStreamFactory().createArchiveInputStream(input)
            } catch (e: ArchiveException) {
                throw UserError("$source is not an archive that can be extracted.")
            }
            // nextEntry returns null after the last entry, which ends the sequence.
            generateSequence { entries.nextEntry }.forEach { entry -> unpackEntry(entries, entry, unpacked) }
        }
        val single = unpacked.listDirectoryEntries().singleOrNull()
        // Skipping happens only when the archive holds exactly one top-level entry and that entry
        // is a real folder: tool-1.0/ containing bin/ extracts as bin/.
        val root = if (extractOptions.skipSingleRoot && single != null && single.isDirectory(LinkOption.NOFOLLOW_LINKS)) single else unpacked
        copyTree(root, current.resolve(dest), extractOptions.remapSpec)
        unpacked.deleteRecursively()
    }

    private fun unpackEntry(input: InputStream, entry: ArchiveEntry, folder: Path) {
        val target = folder.resolve(entry.name)
        when {
            entry.isDirectory -> target.createDirectories()
            entry is TarArchiveEntry && entry.isSymbolicLink ->
                Files.createSymbolicLink(target.also { it.parent.createDirectories() }, Path.of(entry.linkName))
            else -> {
                Files.copy(input, target.also { it.parent.createDirectories() }, StandardCopyOption.REPLACE_EXISTING)
                val mode = when (entry) {
                    is TarArchiveEntry -> entry.mode
                    is ZipArchiveEntry -> entry.unixMode
                    else -> 0
                }
                // Any execute bit in the Unix mode, for owner, group or other, makes the file
                // executable; entries without a mode give 0.
                if (mode and "111".toInt(8) != 0) target.toFile().setExecutable(true)
            }
        }
    }

    /** A hash of the paths, sizes and modification times of [p] and everything under it. */
    fun hash(p: Path, kind: String): String {
        // Only the metadata fingerprint kind is supported; any other kind fails here.
        require(kind == "fingerprint-metadata") { "Unsupported hash kind: $kind" }
        val root = current.resolve(p)
        val digest = MessageDigest.getInstance("SHA-256")
        Files.walk(root).use { walk ->
            walk.sorted().forEach {
                digest.update("${it.relativeTo(root)} ${Files.size(it)} ${Files.getLastModifiedTime(it)}\n".toByteArray())
            }
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    /**
     * Runs a program, with no shell between, in [dir]. Trailing `>T`, `>>T`, `2>T` and `2>>T` tokens redirect stdout
     * or stderr to the file T, or with `log:LEVEL` to the log; the last one for a stream wins, and other streams are
     * inherited.
     */
    operator fun invoke(command: String) {
        log(command)
        val tokens = command.splitQuoted().toMutableList()
        val builder = ProcessBuilder().directory(current.toFile()).inheritIO()
        val logged = mutableMapOf<Boolean, Level>()
        val redirected = mutableSetOf<Boolean>()
        // Works backward from the end and stops at the first token that is quoted or is not a
        // redirection, so a quoted '>x' stays an argument.
        while (tokens.isNotEmpty() && !tokens.last().second) {
            val (fd, operator, target) = redirection.matchEntire(tokens.last().first)?.destructured ?: break
            tokens.removeAt(tokens.lastIndex)
            val toStderr = fd == "2"
            // A stream already redirected by a later token is skipped, so the last redirection for
            // each stream wins: with ">a >b", output goes to b.
            if (!redirected.add(toStderr)) continue
            val redirect = when {
                // "log:info" and similar pipe the stream so a reader thread can log each line at
                // that level; an unknown level name makes valueOf throw.
                target.startsWith("log:") -> Redirect.PIPE.also { logged[toStderr] = Level.valueOf(target.removePrefix("log:").uppercase()) }
                operator == ">>" -> Redirect.appendTo(path(target).toFile())
                else -> Redirect.to(path(target).toFile())
            }
            if (toStderr) builder.redirectError(redirect) else builder.redirectOutput(redirect)
        }
        val process = try {
            builder.command(tokens.map { it.first }).start()
        } catch (e: IOException) {
            throw SubprocessFailed("Could not run `$command`: ${e.message}")
        }
        // One thread per logged stream, started after the process. Joining them after waitFor
        // makes sure every line is logged before this method returns or throws.
        val readers = logged.map { (toStderr, level) ->
            thread {
                (if (toStderr) process.errorStream else process.inputStream).bufferedReader().forEachLine { logAt(level, it) }
            }
        }
        val exitCode = process.waitFor()
        readers.forEach { it.join() }
        if (exitCode != 0) throw SubprocessFailed("Command `$command` failed with exit code $exitCode.")
    }

    private fun log(message: String) = logAt(loggingLevel, message)

    private fun logAt(level: Level, message: String) = when (level) {
        Level.TRACE -> Logger.trace(message)
        Level.DEBUG -> Logger.debug(message)
        Level.INFO -> Logger.info(message)
        Level.WARN -> Logger.warn(message)
        Level.ERROR -> Logger.error(message)
        Level.OFF -> {}
    }
}
