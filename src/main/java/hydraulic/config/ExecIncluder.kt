/*
 * Resolves each include directive while a file is parsed. A command include runs a subprocess and
 * parses its standard output. A relative include is parsed strictly. A name the context can't
 * resolve relative to the including file goes to the library's fallback. The untrusted flag and
 * the missing-file callback are read from the loader at parse time.
 */
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.utils.error.UserError
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/**
 * The config loader's includer. `include "#!command args"` runs the command in [directory] and includes what it
 * prints as HOCON, unless the loader is untrusted. An included file that doesn't exist is handed to the loader's
 * missing file handler and loading goes on.
 */
class ExecIncluder(
    private val loader: VersionedConfigFileLoader<*>,
    private val directory: Path,
) : ConfigIncluder {
    /**
     * Stays null until the library calls withFallback; include needs it for names that have no
     * relative resolution.
     */
    private var fallback: ConfigIncluder? = null

    class Disabled(message: String) : RuntimeException(message)

    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = apply { this.fallback = fallback }

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (what.startsWith("#!")) return includeCommandOutput(context, what.removePrefix("#!"))
        val relative = context.relativeTo(what) ?: return fallback!!.include(context, what)
        return try {
            // Missing files are disallowed, so an absent file raises ConfigException.IO here and
            // reaches the loader's handler instead of being skipped quietly.
            relative.parse(context.parseOptions().setAllowMissing(false))
        } catch (e: ConfigException.IO) {
            loader.missingFileHandler(NoSuchFileException(what))
            ConfigFactory.empty().root()
        }
    }

    private fun includeCommandOutput(context: ConfigIncludeContext, command: String): ConfigObject {
        if (loader.untrusted) {
            throw Disabled("Running programs from the config is disabled for untrusted build files: $command")
        }
        val process = ProcessBuilder(command.splitQuoted().map { it.first })
            .directory(directory.toFile())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Standard output is read to the end before waiting, so a program that prints a lot can't
        // stall on a full pipe. Standard error goes straight to this process's own standard error.
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        UserError.verify(exitCode == 0, "The include command `$command` failed with exit code $exitCode.")
        val options: ConfigParseOptions = context.parseOptions().setOriginDescription("#!$command")
        return ConfigFactory.parseString(output, options).root()
    }
}
