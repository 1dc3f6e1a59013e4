/*
 * Runs the build tool's command line against build files written into a temporary folder, then
 * checks exit codes, printed output and error text. Each test first writes factory.conf and any
 * other files, calls run with arguments, and asserts on exitCode, out and err. Passing a lambda to
 * run swaps in HookedApp, so the same flow exercises the subclass hooks. The tests cover the task
 * listing, the json dump of layered config, load errors, includes of command output under
 * --untrusted, and key redaction and schema checks.
 */
package hydraulic.factory

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.config.BaseConfigView
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.config.ConfiguredBuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * Takes every BuildTask member from the config-defined delegate except build, which only prints a
 * fixed line. The last test looks for that line to show that `by = my-thing` resolved to this
 * class.
 */
class MyThingTask(delegate: ConfigDefinedTask) : BuildTask by delegate {
    override fun build(shell: Shell) = println("my thing ran")
}

/** An app built on the configured application, using its subclass hooks. */
class HookedApp : ConfiguredBuildSystemApplication<BaseConfigView>() {
    override val configViewConverters: List<(Config, ConfigOrigin) -> BaseConfigView> = listOf(::BaseConfigView, ::BaseConfigView)
    /**
     * In the last test, the values under these keys are masked in task descriptions: secret's
     * value, each element of auth.tokens, and the -K value given for port. The value 443 from
     * auth.kept is left visible.
     */
    override val keysToRedact = setOf("secret", "auth", "port")
    /**
     * Lets a task's `by` value be looked up as a short class name in this test's own package,
     * which is how my-thing finds MyThingTask.
     */
    override val configDefinedTaskPackages = setOf(MyThingTask::class.java.packageName)

    /**
     * Marks new-key as needing schema version 2, so a file that sets schema-version = 1 and uses
     * new-key fails with the message the last test expects.
     */
    override fun VersionedConfigFileLoader<BaseConfigView>.customizeConfigLoader() {
        keysAddedInSchemaVersion["new-key"] = 2
    }
}

class ConfigJobsTest {
    /**
     * JUnit gives each test a fresh empty folder here, so files written by one test never reach
     * another.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `lists the tasks with their descriptions`() {
        // The expected listing puts two spaces between a name and its description. A task without
        // a description prints its name alone. Blank lines are filtered out before comparing.
        dir.write("factory.conf", """tasks { hello { by = exec, run = "echo hi", description = "Says hi" }, quiet { by = exec, run = "true" } }""")
        val ran = run(dir)
        assertEquals(0, ran.exitCode)
        assertEquals(listOf("hello  Says hi", "quiet"), ran.out.lines().filter { it.isNotBlank() })
    }

    @Test
    fun `json layers the build file, user defaults and -K keys, with includes and substitutions resolved`() {
        // The expected json shows that the build file overrides this file's colour and size but
        // keeps its user, and that -K overrides size again.
        dir.write("home/.config/factory/defaults.conf", "user = alice\ncolour = red\nsize = small")
        dir.write("extra.conf", "included = yes")
        // The escaped \${user} reaches the config as a substitution, which is joined to the quoted
        // "hi " to give "hi alice".
        dir.write("factory.conf", "colour = blue\nsize = medium\ninclude \"extra.conf\"\ngreeting = \"hi \"\${user}")
        val ran = run(dir, "-K", "size=large", "json")
        assertEquals(0, ran.exitCode, ran.err)
        // Strings are expected quoted and integers unquoted, which is why the loop below formats
        // each value by its type. schema-version 1 is expected although no file sets it.
        val expected = listOf("colour" to "blue", "greeting" to "hi alice", "included" to "yes", "schema-version" to 1, "size" to "large", "user" to "alice")
        expected.forEach { (key, value) -> assertTrue(ran.out.contains("\"$key\" : ${if (value is String) "\"$value\"" else value}"), ran.out) }
        assertFalse(ran.out.contains("internal"))
    }

    @Test
    fun `load errors print one line and exit 1, a missing include only warns`() {
        dir.write("factory.conf", "a = 1")
        // Asks for a misspelled build file. factroy.conf is two edits from factory.conf, within
        // the limit maxOf(2, 12 / 3) = 4, so the message ends with that suggestion.
        val missing = run(dir, buildFile = "factroy.conf")
        assertEquals(1, missing.exitCode)
        assertTrue(missing.err.endsWith("Did you mean: factory.conf\n"), missing.err)
        val cases = mapOf(
            "schema-version = 7" to "Error: Unsupported `schema-version` 7",
            "tasks { x { by = no-such } }" to "Error: Class name NoSuchTask not found in any configured package (tried package hydraulic.factory.config.tasks)",
            "tasks { x { run = ls } }" to "Error: The 'by' key is missing in the task definition for x",
        )
        for ((text, error) in cases) {
            dir.write("factory.conf", text)
            val ran = run(dir)
            assertEquals(1, ran.exitCode)
            assertTrue(ran.err.startsWith(error), ran.err)
            // A tab followed by "at " marks a stack trace line; these load errors must print their
            // message only.
            assertFalse(ran.err.contains("\tat "))
        }
        // The same missing include appears twice but must give exactly one warning line, and the
        // task defined after it still loads.
        dir.write("factory.conf", "include \"gone.conf\"\ninclude \"gone.conf\"\ntasks { t { by = exec, run = ls } }")
        val ran = run(dir)
        assertEquals(listOf("Warning: Could not load file: gone.conf"), ran.err.lines().filter { "gone.conf" in it })
        assertTrue(ran.out.contains("t"))
    }

    @Test
    fun `include of a command's output, disabled when untrusted`() {
        // An include whose name starts with #! runs the rest as a command and reads its output as
        // config.
        dir.write("factory.conf", "include \"#!echo from-command = 42\"")
        assertTrue(run(dir, "json").out.contains("\"from-command\" : 42"))
        val untrusted = run(dir, "--untrusted", "json")
        assertEquals(1, untrusted.exitCode)
        assertTrue(untrusted.err.startsWith("Error: Running programs from the config is disabled"), untrusted.err)
        dir.write("factory.conf", "tasks { t { by = exec, run = ls } }")
        val listed = run(dir, "--untrusted")
        // Under --untrusted, config-defined tasks are not listed, and a warning on err says how
        // many were skipped.
        assertEquals("", listed.out)
        assertTrue(listed.err.contains("Build has 1 config defined task(s) which will be ignored"))
    }

    @Test
    fun `subclass hooks redact keys, check schema versions and find short task class names`() {
        dir.write("factory.conf", """
            secret = hunter22
            auth { tokens = [tok-abc, 4431], kept = 443 }
            tasks { t { by = my-thing, description = "hunter22 tok-abc 4431 443 cli-pass" } }
        """)
        val listed = run(dir, "-K", "port=cli-pass") { HookedApp() }
        assertTrue(listed.out.contains("t  <redacted> <redacted> <redacted> 443 <redacted>"), listed.out)
        val json = run(dir, "json") { HookedApp() }.out
        assertTrue(json.contains("\"secret\" : \"<redacted>\"") && json.contains("\"auth\" : \"<redacted>\""), json)
        assertTrue(run(dir, "t") { HookedApp() }.out.contains("my thing ran"))
        dir.write("factory.conf", "schema-version = 1\nnew-key = x")
        assertEquals(
            "Error: Using the config key `new-key` requires you to set `schema-version` to 2 or above.",
            run(dir) { HookedApp() }.err.trim()
        )
    }
}
