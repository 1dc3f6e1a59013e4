/*
 * Checks layout-tree tasks, which gather inputs into a folder in the build cache and print that
 * folder's path. The helper layout writes the given tasks into factory.conf, runs one task,
 * requires exit code 0 and returns the last printed line as a Path. failure does the same but
 * expects exit code 1 and returns the error text. tree flattens a result into sorted path=content
 * strings so whole trees compare in one assertion. Tests cover cache reuse, placement with to,
 * wildcards, archive extraction, remap rules, missing inputs, task results as inputs, downloads,
 * per-machine keys and symbolic links.
 */
package hydraulic.factory

import com.sun.net.httpserver.HttpServer
import dev.hydraulic.types.machines.Machine
import hydraulic.factory.config.tasks.LayoutTreeTask
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream
import kotlin.io.path.readText

class LayoutJobsTest {
    @TempDir
    lateinit var dir: Path

    /** Runs the task [name] of a build file holding [tasks], and returns the layout it printed. */
    private fun layout(tasks: String, name: String = "app", app: () -> Factory = ::Factory): Path {
        dir.write("factory.conf", "tasks { $tasks }")
        val ran = run(dir, name, app = app)
        assertEquals(0, ran.exitCode, ran.err)
        // The task's last non-blank output line is the path of its layout.
        return Path.of(ran.out.lines().last { it.isNotBlank() })
    }

    private fun failure(tasks: String, name: String = "app"): String {
        dir.write("factory.conf", "tasks { $tasks }")
        return run(dir, name).also { assertEquals(1, it.exitCode) }.err
    }

    /** The files under [root], each as `path=content`. */
    private fun tree(root: Path): List<String> = Files.walk(root).use { walk ->
        walk.filter { Files.isRegularFile(it) }.map { "${root.relativize(it)}=${it.readText().trim()}" }.sorted().toList()
    }

    /** Writes dist/a.txt and dist/sub/b.txt under the folder src. */
    private fun writeDist() {
        dir.write("src/dist/a.txt", "a")
        dir.write("src/dist/sub/b.txt", "b")
    }

    /**
     * Each entry is written with the given bytes and no folder entries are added, so dist exists
     * only as a prefix of the entry names.
     */
    private fun zip(name: String, vararg entries: Pair<String, ByteArray>) = dir.resolve(name).also { path ->
        ZipOutputStream(path.outputStream()).use { zip -> entries.forEach { (entry, bytes) -> zip.putNextEntry(ZipEntry(entry)); zip.write(bytes) } }
    }

    @Test
    fun `a layout is built in the cache and reused until an input changes`() {
        dir.write("in.txt", "1")
        val first = layout("app { by = layout-tree, inputs = [ in.txt ] }")
        assertEquals(dir.resolve("output/.cache"), first.parent)
        assertEquals(listOf("in.txt=1"), tree(first))
        // A file added to the cached result must still be there after the next run, which shows
        // the folder was reused and not rebuilt.
        Files.writeString(first.resolve("marker"), "reused")
        assertTrue(Files.exists(layout("app { by = layout-tree, inputs = [ in.txt ] }").resolve("marker")))
        dir.write("in.txt", "22")
        // New content in the input gives a new cache entry, so the path differs.
        assertNotEquals(first, layout("app { by = layout-tree, inputs = [ in.txt ] }"))
    }

    @Test
    fun `files and folders are placed under to, matches of wildcards and braces by their own names`() {
        writeDist()
        listOf("libs/x.jar", "libs/y.jar", "a.md", "b.md").forEach { dir.write(it, it) }
        val result = layout("""app { by = layout-tree, inputs = [
            a.md, { from = a.md, to = "x/y.txt" }, { from = src, to = merged }, { from = src/dist, to = merged },
            { from = src/dist/a.txt, to = "/abs" }, { from = "libs/*.jar", to = lib }, { from = "{a,b}.md", to = docs }
        ] }""")
        // Copying src to merged keeps dist as a subfolder, while copying src/dist places only its
        // content, so both land in merged. A to that starts with / still puts abs at the layout
        // root. Wildcard and brace matches keep their own names under lib and docs.
        assertEquals(
            listOf("a.md=a.md", "abs=a", "docs/a.md=a.md", "docs/b.md=b.md", "lib/x.jar=libs/x.jar", "lib/y.jar=libs/y.jar",
                "merged/a.txt=a", "merged/dist/a.txt=a", "merged/dist/sub/b.txt=b", "merged/sub/b.txt=b", "x/y.txt=a.md"),
            tree(result)
        )
    }

    @Test
    fun `archives are extracted by content without their single root, or copied, or unwrapped more times`() {
        writeDist()
        // The flags c, cz, cj and cJ give plain, gzip, bzip2 and xz tars, each holding the single
        // root folder dist.
        for ((name, flags) in listOf("dist.tar" to "cf", "dist.tar.gz" to "czf", "dist.tar.bz2" to "cjf", "dist.tar.xz" to "cJf")) {
            assertEquals(0, ProcessBuilder("tar", flags, "../$name", "dist").directory(dir.resolve("src").toFile()).start().waitFor())
        }
        zip("dist.zip", "dist/a.txt" to "a".toByteArray(), "dist/sub/b.txt" to "b".toByteArray())
        // dist.bin is a gzip tar under a name without an archive extension. extract = 1 still
        // unpacks it, so the kind of archive is judged by content.
        Files.copy(dir.resolve("dist.tar.gz"), dir.resolve("dist.bin"))
        // nested.zip holds dist.zip as inner.zip, and nested.tar holds nested.zip. extract = 3
        // unwraps all three levels of nested.tar, and extract = 2 unwraps both levels of
        // nested.zip.
        zip("nested.zip", "inner.zip" to Files.readAllBytes(dir.resolve("dist.zip")))
        assertEquals(0, ProcessBuilder("tar", "cf", "nested.tar", "nested.zip").directory(dir.toFile()).start().waitFor())
        val result = layout("""app { by = layout-tree, inputs = [
            { from = dist.tar, to = tar }, { from = dist.tar.gz, to = gz }, { from = dist.tar.bz2, to = bz2 }, { from = dist.tar.xz, to = xz },
            { from = dist.zip, to = zip, remap = [ "-*.zip" ] }, { from = nested.tar, to = nested3, extract = 3 }, { from = dist.bin, to = bin, extract = 1 },
            { from = dist.zip, to = raw.zip, extract = 0 }, { from = nested.zip, to = nested, extract = 2 }
        ] }""")
        // Every extracted folder must hold a.txt and sub/b.txt without the dist root; for zip, the
        // rule -*.zip removes nothing.
        for (folder in listOf("tar", "gz", "bz2", "xz", "zip", "bin", "nested", "nested3")) {
            assertEquals(listOf("a.txt=a", "sub/b.txt=b"), tree(result.resolve(folder)), folder)
        }
        // extract = 0 copies the archive unchanged; Files.mismatch returns -1 when the two files
        // are byte-identical.
        assertEquals(Files.mismatch(dir.resolve("dist.zip"), result.resolve("raw.zip")), -1L)
        // dist.zip holds plain files only, so asking for a second level of extraction is an error.
        assertTrue(failure("app { by = layout-tree, inputs = [ { from = dist.zip, extract = 2 } ] }")
            .contains("Input archive 'dist.zip' was requested to be extracted twice"))
        dir.write("a.md", "text")
        assertTrue(failure("app { by = layout-tree, inputs = [ { from = a.md, extract = 1 } ] }").contains("a.md is not an archive"))
    }

    @Test
    fun `remap rules keep, drop and move paths of copies and extractions`() {
        writeDist()
        dir.write("src/dist/c.txt", "c")
        zip("dist.zip", "dist/a.txt" to "a".toByteArray(), "dist/sub/b.txt" to "b".toByteArray(), "dist/c.bin" to "c".toByteArray())
        // The rules drop *.txt, keep a.txt and move sub to moved. The expected trees show a.txt
        // kept though it matches -*.txt, c.txt dropped, c.bin kept since no rule names it, and
        // sub/b.txt moved despite being a .txt file.
        val rules = """remap = [ "-*.txt", "a.txt", "sub -> moved" ]"""
        val result = layout("""app { by = layout-tree, inputs = [ { from = src/dist, to = copied, $rules }, { from = dist.zip, to = extracted, $rules } ] }""")
        assertEquals(listOf("copied/a.txt=a", "copied/moved/b.txt=b", "extracted/a.txt=a", "extracted/c.bin=c", "extracted/moved/b.txt=b"), tree(result))
    }

    @Test
    fun `missing inputs warn when optional and fail otherwise`() {
        dir.write("README.md", "r")
        // dir.also writes the build file first and then passes the same folder to run.
        val warned = run(dir.also { it.write("factory.conf", "tasks { app { by = layout-tree, inputs = [ README.md, { from = maybe.txt, optional = true } ] } }") }, "app")
        assertEquals(0, warned.exitCode)
        // A missing optional input only warns, and the build still exits with 0.
        assertTrue(warned.err.startsWith("Warning: Input doesn't exist or isn't readable: ${dir.resolve("maybe.txt")}"), warned.err)
        // A missing required input fails with a name suggestion, since READMEE.md is one edit from
        // README.md.
        assertEquals(
            "Error: Input doesn't exist or isn't readable: ${dir.resolve("READMEE.md")}\nDid you mean: README.md",
            failure("app { by = layout-tree, inputs = [ READMEE.md ] }").trim()
        )
        // A layout-tree task with no inputs is rejected.
        assertEquals("Error: You must have at least one input.", failure("app { by = layout-tree }").trim())
    }

    @Test
    fun `other tasks' results are inputs, run first`() {
        // inner takes gen/sub, so whole holds all of inner's result under s, while part gets
        // gen/sub directly.
        val result = layout("""
            gen { by = cached-exec, run = "sh -c 'mkdir sub && echo g > sub/g.txt'" }
            inner { by = layout-tree, inputs = [ { from = gen/sub, to = s } ] }
            app { by = layout-tree, inputs = [ { from = inner, to = whole }, { from = gen/sub, to = part } ] }
        """)
        assertEquals(listOf("part/g.txt=g", "whole/s/g.txt=g"), tree(result))
        // plain is an exec task and is not a SummarizablePathTask, so naming it as an input fails.
        assertTrue(failure("plain { by = exec, run = true }, app { by = layout-tree, inputs = [ plain ] }")
            .startsWith("Error: The input path ${dir.resolve("plain")} points at a task that isn't a SummarizablePathTask"))
    }

    @Test
    fun `URLs are downloaded with their headers, and a failing URL or protocol is an error`() {
        zip("x.zip", "a.txt" to "a".toByteArray())
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = dir.resolve(exchange.requestURI.path.drop(1))
            // Serves a file from the temp folder only when X-Token is abc and the file exists, and
            // answers 404 otherwise, so the download succeeds only if the http-headers block is
            // sent.
            val allowed = exchange.requestHeaders.getFirst("X-Token") == "abc" && Files.exists(file)
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(if (allowed) 200 else 404, if (allowed) Files.size(file) else -1)
            if (allowed) exchange.responseBody.use { Files.copy(file, it) } else exchange.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            val result = layout("""app { by = layout-tree, inputs = [ { from = "$url/x.zip", to = x, http-headers { X-Token = abc } } ] }""")
            assertEquals(listOf("x/a.txt=a"), tree(result))
            assertTrue(failure("""app { by = layout-tree, inputs = [ "$url/none.zip" ] }""").startsWith("Error: Could not download $url/none.zip"))
        } finally {
            // This runs in finally, so the server stops even when an assertion fails.
            server.stop(0)
        }
        // No server listens for ftp; the expected error is about the protocol alone.
        assertEquals("Error: Unsupported URL protocol `ftp`", failure("""app { by = layout-tree, inputs = [ "ftp://127.0.0.1/x.zip" ] }""").trim())
    }

    @Test
    fun `machine keys add inputs on that machine only`() {
        listOf("all", "mac", "mac-arm", "linux").forEach { dir.write("$it.txt", it) }
        // Keys prefixed by an OS, or by an OS and a CPU, add inputs only when the task's machine
        // matches.
        val tasks = "app { by = layout-tree, inputs = [ all.txt ], mac.inputs = [ mac.txt ], mac.aarch64.inputs = [ mac-arm.txt ], linux.inputs = [ linux.txt ] }"
        dir.write("factory.conf", "tasks { $tasks }")
        // The app is built here so its task can be given a chosen machine first. layout then runs
        // this same app instead of a new Factory.
        val app = Factory().apply { buildFile = dir.resolve("factory.conf") }
        (app.getInvokableTasks().single() as LayoutTreeTask).thisMachine =
            Machine(Machine.OperatingSystem.MAC, Machine.CPUArchitecture.AARCH64)
        // On an AArch64 Mac, the mac and mac.aarch64 inputs are added and linux.txt is left out.
        assertEquals(listOf("all.txt=all", "mac-arm.txt=mac-arm", "mac.txt=mac"), tree(layout(tasks) { app }))
    }

    @Test
    fun `links out of a copied folder are copied as their targets`() {
        dir.write("outside.txt", "o")
        dir.write("tree/in.txt", "i")
        // out-link points outside the copied folder, while in-link points to a file inside it.
        Files.createSymbolicLink(dir.resolve("tree/out-link"), Path.of("..", "outside.txt"))
        Files.createSymbolicLink(dir.resolve("tree/in-link"), Path.of("in.txt"))
        val result = layout("app { by = layout-tree, inputs = [ tree ] }")
        // The outside link becomes a plain copy of its target, and the inside link stays a link.
        // tree follows both links, so both show the target's content.
        assertTrue(!result.resolve("out-link").isSymbolicLink() && result.resolve("in-link").isSymbolicLink())
        assertEquals(listOf("in-link=i", "in.txt=i", "out-link=o"), tree(result))
    }
}
