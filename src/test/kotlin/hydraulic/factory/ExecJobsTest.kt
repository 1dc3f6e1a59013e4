/*
 * Runs exec and cached-exec tasks from factory.conf and checks where commands run, how arguments
 * expand, how failures are reported and when cached results are reused. Before each test, args.sh
 * is written with execute permission. It prints its working folder and then each argument, so the
 * tests drop the first line of its output to get the arguments alone. Most tests go through the
 * run helper. The first one starts a child JVM on the FactoryKt main class, with the test class
 * path and its error stream merged into its output.
 */
package hydraulic.factory

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import java.nio.file.attribute.PosixFilePermissions

class ExecJobsTest {
    @TempDir
    lateinit var dir: Path

    /** Prints its folder, then each argument on a line of its own. */
    @BeforeEach
    fun writeScript() {
        // rwxr-xr-x lets the commands call ./args.sh directly; the permissions are set on the Path
        // that write returns.
        dir.write("args.sh", "#!/bin/sh\npwd\nprintf '%s\\n' \"\$@\"\n").setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    }

    /**
     * Reads a file that a command wrote in its task's output folder, output/<task>/.
     */
    private fun lines(task: String, file: String) = dir.resolve("output/$task/$file").readLines()

    @Test
    fun `exec runs in its output folder, showing output only with uses-console`() {
        // Output from a plain command must not appear, output from a command with uses-console =
        // true must, and the redirect writes own.txt in the working folder.
        dir.write("factory.conf", """tasks { t { by = exec, run = [ "echo hidden", { cmd = "echo shown", uses-console = true }, "./args.sh 'a b' >own.txt" ] } }""")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "hydraulic.factory.FactoryKt", "t")
            .directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // All output is read before waitFor, so the child can't stall on a full pipe.
        assertEquals(0, process.waitFor(), output)
        assertTrue("shown" in output.lines() && "hidden" !in output.lines(), output)
        // pwd prints the real path of output/t, so toRealPath resolves any links in the temp
        // folder before comparing. The quoted 'a b' stays one argument.
        assertEquals(listOf(dir.resolve("output/t").toRealPath().toString(), "a b"), lines("t", "own.txt"))
    }

    @Test
    fun `argument groups expand from lists, braces and objects, and a bad group is an error`() {
        dir.write("factory.conf", """tasks { t { by = exec, run = [
            { cmd = "./args.sh ...l ...s ...o >groups.txt", l = [x, y], s = "-x{a,b} z", o { "-cp": [a, b], "-v": [], "--n": [c, d] } }
            { cmd = "./args.sh ...o >separated.txt", arg-separator = "=", o { "-cp": [a, b] } }
        ] } }""")
        assertEquals(0, run(dir, "t").exitCode)
        val cp = "a${File.pathSeparator}b"
        assertEquals(listOf("x", "y", "-xa", "-xb", "z", "-cp", cp, "-v", "--n", "c,d"), lines("t", "groups.txt").drop(1))
        // With arg-separator = "=", each key and its value become one argument, -cp=a:b on Unix.
        assertEquals(listOf("-cp=$cp"), lines("t", "separated.txt").drop(1))
        // The empty string leaves ...g with no matching key, and g = 5 gives it a number. Both
        // must exit 1 with an error that names g.
        for (group in listOf("", ", g = 5")) {
            dir.write("factory.conf", "tasks { t { by = exec, run = { cmd = \"echo ...g\"$group } } }")
            val ran = run(dir, "t")
            assertEquals(1, ran.exitCode)
            assertTrue(ran.err.startsWith("Error: ") && "g " in ran.err, ran.err)
        }
    }

    @Test
    fun `paths and task names in arguments point at the origin and at task results`() {
        dir.write("factory.conf", """tasks {
            gen { by = cached-exec, run = "sh -c 'echo made > out.txt'" }
            plain { by = exec, run = "true" }
            t { by = exec, run = "./args.sh ./data/f.txt --in=./data gen/out.txt --f=gen @gen plain/x >args.txt" }
        }""")
        val ran = run(dir, "t")
        assertEquals(0, ran.exitCode, ran.err)
        // cached-exec keeps its result in a single entry under output/.cache, found here by
        // listing that folder.
        val entry = dir.resolve("output/.cache").toFile().listFiles()!!.single().toPath()
        // ./ paths resolve against the build file's folder, also after --in=. gen/out.txt points
        // into gen's cache entry, and a bare gen after --f= or @ becomes the entry with /.
        // appended. plain/x is passed through unchanged.
        assertEquals(
            listOf("$dir/data/f.txt", "--in=$dir/data", "$entry/out.txt", "--f=$entry/.", "@$entry/.", "plain/x"),
            lines("t", "args.txt").drop(1)
        )
    }

    @Test
    fun `a failing command stops the build naming the task, command and exit code`() {
        dir.write("factory.conf", """tasks { t { by = exec, run = [ "false", "touch never" ] } }""")
        val ran = run(dir, "t")
        assertEquals(1, ran.exitCode)
        // Only the first command runs, and the error shows it with a >log:debug redirect.
        assertEquals("Error: t: Command `false >log:debug` failed with exit code 1.", ran.err.trim())
        assertTrue(!dir.resolve("output/t/never").toFile().exists())
    }

    @Test
    fun `cached-exec runs again only when its key changes`() {
        // Each run appends to runs.txt three folders up; from a cache entry at
        // output/.cache/<entry>, that is the temp folder, so runs() counts real executions.
        dir.write("gen.sh", "#!/bin/sh\necho run >> ../../../runs.txt\necho \"\$1\"\n")
            .setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
        dir.write("data.txt", "1")
        dir.write("factory.conf", """tasks {
            gen { by = cached-exec, run = "./gen.sh out" }
            keyed { by = cached-exec, key = [ data.txt, v1 ], run = "./gen.sh keyed" }
            unkeyed { by = cached-exec, key = [], run = "./gen.sh unkeyed" }
        }""")
        // Returns zero before the first run, when runs.txt doesn't exist yet.
        fun runs() = dir.resolve("runs.txt").toFile().let { if (it.exists()) it.readLines().size else 0 }
        val first = run(dir, "gen")
        // The last non-blank output line is the path of the cache entry.
        val entry = Path.of(first.out.lines().last { it.isNotBlank() })
        assertEquals(dir.resolve("output/.cache"), entry.parent)
        assertEquals("out", entry.resolve("stdout").readText().trim())
        // A second run reprints the cached stdout and the same entry path without running the
        // script, so runs() stays at 1.
        assertEquals(listOf("out", entry.toString()), run(dir, "gen").out.lines().filter { it.isNotBlank() })
        assertEquals(1, runs())
        // gen has no key list, and editing its script makes it run again.
        dir.write("gen.sh", dir.resolve("gen.sh").readText() + "# edited\n")
        assertNotEquals(first.out, run(dir, "gen").out)
        assertEquals(2, runs())
        run(dir, "keyed", "unkeyed")
        dir.write("data.txt", "22")
        dir.write("gen.sh", dir.resolve("gen.sh").readText() + "# edited again\n")
        run(dir, "keyed", "unkeyed")
        // The 5 runs are gen twice, keyed and unkeyed once each, and keyed again after its key
        // file data.txt changed. unkeyed, with key = [], doesn't rerun even though gen.sh was
        // edited.
        assertEquals(5, runs())
    }
}
