/*
 * Runs a build application in-process on a build file in a test directory, capturing its stdout
 * and stderr into buffers and then restoring the real streams, and writes fixture files.
 */
package hydraulic.factory

import hydraulic.factory.builds.BuildSystemApplication
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

data class Ran(val exitCode: Int, val out: String, val err: String)

/** Runs [app] on the build file [dir]/[buildFile], as the command line would, capturing what it prints. */
fun run(dir: Path, vararg args: String, buildFile: String = "factory.conf", app: () -> BuildSystemApplication = ::Factory): Ran {
    /**
     * Moves home under dir, so home-relative paths resolve inside the test directory.
     */
    System.setProperty("user.home", dir.resolve("home").toString())
    val (out, err) = ByteArrayOutputStream() to ByteArrayOutputStream()
    val (stdout, stderr) = System.out to System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        // Example: run(dir, "build") executes -f dir/factory.conf build.
        val exitCode = app().execute(arrayOf("-f", dir.resolve(buildFile).toString(), *args))
        return Ran(exitCode, out.toString(), err.toString())
    } finally {
        // Runs even if execute throws.
        System.setOut(stdout)
        System.setErr(stderr)
    }
}

fun Path.write(name: String, text: String): Path = resolve(name).also {
    it.parent.createDirectories()
    it.writeText(text)
}
