/*
 * Turns the "run" key of a config-defined task into shell commands and runs them in order. Each
 * run entry becomes a Run, which splits its "cmd" into tokens and expands "..." group tokens from
 * its own config. Every token is then checked against the build context to see whether it points
 * at another task's output. Those matches become the task's dependencies and are replaced by the
 * dependency's result path. Redirections are appended, and build executes each finished command
 * through the Shell.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import dev.progress4j.utils.withProgress
import hydraulic.config.getBraceExpandedStringList
import hydraulic.config.optOr
import hydraulic.config.read
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import io.leangen.geantyref.GenericTypeReflector
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.reflect.jvm.javaMethod

open class ExecTask(
  private val delegate: ConfigDefinedTask,
  private val redirectStdoutTo: String?,
  private val redirectStderrTo: String?,
  ) : BuildTask by delegate, Summarizable {

  constructor(delegate: ConfigDefinedTask) : this(delegate, null, null)

  /**
   * Read once per task and used as the default for each Run's own "uses-console" key.
   */
  private val usesConsoleConfig = delegate.config.read<Boolean>("uses-console") ?: false

  /**
   * A single object or string gives a one-element list, and each list item becomes one Run.
   */
  private val run: List<Run> by delegate.config.reqAndConvert { value: ConfigValue ->
    configValueToRunObject(value)
  }

  /**
   * When true, build first changes the shell's directory to cliName before running anything.
   */
  var changeWorkingDirectory = true

  override val taskDisplayName: String
    get() = delegate.taskDisplayName

  override val cliName: String
    get() = delegate.cliName

  private fun detectArgumentPointingToTaskOutput(argument: String): Argument {
    // Blank input is rejected here because argument[0] below needs at least one character.
    require(argument.isNotBlank())

    val equalSignPosition = argument.indexOf('=')
    val pathStartsAt = when {
      argument[0] == '@' -> 1
      equalSignPosition > -1 -> equalSignPosition + 1
      else -> -1
    }
    val suspectedPathFirstGuess = when(pathStartsAt) {
      -1 -> argument
      else -> argument.substring(pathStartsAt)
    }
    try {
      // resolvePath gives the resolved path, the task that owns it (if any) and the path relative
      // to that task's output.
      val (resolvedPath, task, pathInsideTask) = delegate.buildContext.resolvePath(this, suspectedPathFirstGuess)
      if (task != null) {
        val taskWithResult = verifyTaskYieldsAPath(task)
        Logger.debug { "Automatic dependency on ${taskWithResult.cliName}: $resolvedPath  [${task.cliName} / $pathInsideTask]" }
        // A null inner path becomes ".", so the substituted value is the dependency's result root.
        return ArgumentWithDetectedDependency(argument, taskWithResult, pathInsideTask ?: ".", pathStartsAt)
      } else if (suspectedPathFirstGuess.startsWith(delegate.buildContext.configOriginPathPrefixToken)) {
        val absPath = resolvedPath.toAbsolutePath()
        val newArg = when (pathStartsAt) {
          -1 -> absPath.toString()
          else -> argument.substring(0, pathStartsAt) + absPath
        }
        Logger.trace { "Replacing argument '$argument' with '$newArg" }
        return ArgumentWithPossiblePath(newArg, absPath)
      } else {
        // Other paths that resolve keep their text but are remembered so existingFilesInArguments
        // can report them.
        return ArgumentWithPossiblePath(argument, resolvedPath)
      }
    } catch (ex: Exception) {
      // An argument that isn't a valid path at all is expected, so that case isn't logged.
      if (ex !is InvalidPathException) {
        Logger.trace(ex) { "Caught exception trying to parse argument string '${suspectedPathFirstGuess}' as path, ignoring" }
      }
    }
    // Reached whenever resolution throws, so the token passes through unchanged.
    return NormalArgument(argument)
  }

  /**
   * Accepts only a BuildTaskWithResult whose result type, resolved for the concrete class, is
   * exactly Path. Anything else throws InvalidDependency.
   */
  private fun verifyTaskYieldsAPath(foundTask: BuildTask): BuildTaskWithResult<Path> {
    when (foundTask) {
      is BuildTaskWithResult<*> -> {
        // Resolve the result type for the task's concrete class; only Path results are accepted.
        val yieldType = GenericTypeReflector.getExactReturnType(BuildTaskWithResult<*>::result.getter.javaMethod, foundTask::class.java)
        // A return type that can't be resolved to Path for this class fails this check too.
        if (yieldType != Path::class.java) {
          throw InvalidDependency(foundTask)
        }
        @Suppress("UNCHECKED_CAST")
        return foundTask as BuildTaskWithResult<Path>
      }

      else -> throw InvalidDependency(foundTask)
    }
  }

  /**
   * Converts the "run" value into Run objects. Any type other than object, string or list, or a
   * list item other than object or string, raises BadValue.
   */
  private fun configValueToRunObject(configValue: ConfigValue): List<Run> {
    when (configValue.valueType()) {
      ConfigValueType.OBJECT ->  return listOf(Run((configValue as ConfigObject).toConfig()))
      // A plain string command is converted into HOCON for further processing.
      ConfigValueType.STRING -> return listOf(Run(configValue.unwrapped() as String))
      ConfigValueType.LIST -> {
        return (configValue as ConfigList).map { value ->
          when (value.valueType()) {
            ConfigValueType.OBJECT -> Run((value as ConfigObject).toConfig())
            ConfigValueType.STRING -> Run(value.unwrapped() as String)
            else -> throw ConfigException.BadValue(delegate.config.origin(), "run", "The list items of a run key must be objects or strings.")
          }
        }
      }
      else -> throw ConfigException.BadValue(delegate.config.origin(), "run", "The run key of an exec task must be an object, a string, or a list of objects/strings.")
    }
  }

  /**
   * Built from each Run's cached argument list, so only tokens that matched a task's output add
   * dependencies.
   */
  override val taskDependencies: TaskDependencies
    get() = run.flatMap { it.argumentsWithDependencies }.filterIsInstance<ArgumentWithDetectedDependency>().map { it.task }.let(::TaskDependencies)

  /**
   * Files.exists is checked on every read, so the result reflects the filesystem at the time of
   * access.
   */
  val existingFilesInArguments: List<Path>
    get() = run.flatMap { it.argumentsWithDependencies }.filterIsInstance<ArgumentWithPossiblePath>().mapNotNull { it.possiblePath.takeIf { path -> Files.exists(path) } }

  override val usesConsole: Boolean
    get() = run.any { it.usesConsole }

  override fun summarize(): String {
    // Evaluating expandedCommand reads each dependency's result, and lazy caches that text for
    // later builds.
    return run.joinToLines { line -> line.expandedCommand }
  }

  override fun build(shell: Shell) {
    if (changeWorkingDirectory) {
      shell.cd(cliName)
    }
    // Commands run one after another, and progress is reported to the shell's tracker.
    run.withProgress(shell.progressTracker).forEach {
      try {
        with(it.expandedCommand) {
          Logger.info(this)
          shell(this)
        }
      } catch (failed: SubprocessFailed) {
        // Any failing command stops the loop, and its message is prefixed with the task name.
        throw UserError("${cliName}: ${failed.message!!}")
      }
    }
  }

  override fun toString(): String = this.delegate.toString()

  /**
   * maybeSubstitute yields the final text for one token of the command line.
   */
  private abstract class Argument {
    abstract fun maybeSubstitute(): String
  }

  private open class NormalArgument(val argument: String): Argument() {
    override fun maybeSubstitute(): String = argument
  }

  /**
   * Substitutes its text unchanged and only records the resolved path.
   */
  private class ArgumentWithPossiblePath(argument: String, val possiblePath: Path): NormalArgument(argument)

  /**
   * A prefixCharCount of -1 replaces the whole token. Otherwise the prefix is kept, so "--out=x"
   * with count 6 becomes "--out=" plus the result path joined with the inner path.
   */
  private class ArgumentWithDetectedDependency(private val argument: String, val task: BuildTaskWithResult<Path>, private val pathInsideTask: String, private val prefixCharCount: Int = -1): Argument() {
    override fun maybeSubstitute(): String {
      val detectedPath = task.result.resolve(pathInsideTask).toString()
      return if (prefixCharCount == -1) detectedPath
      else argument.substring(0, prefixCharCount) + detectedPath
    }
  }

  /**
   * Inner so it can read usesConsoleConfig, the redirect targets and the argument detection of the
   * enclosing task.
   */
  private inner class Run(val config: Config) {

    /**
     * A bare string yields a config holding only "cmd", so usesConsole and argSeparator take their
     * defaults.
     */
    constructor(cmd: String) : this(ConfigFactory.empty().withValue("cmd", ConfigValueFactory.fromAnyRef(cmd)))

    val cmd: String by config.req()
    val usesConsole: Boolean by config.optOr(usesConsoleConfig)
    /**
     * Controls how object-form argument groups are joined: " " gives separate tokens, any other
     * value joins flag and value into one token.
     */
    val argSeparator: String by config.optOr(" ")

    /**
     * Splitting, group expansion and path detection happen once per Run because this is lazy.
     */
    val argumentsWithDependencies by lazy {
      cmd.splitQuoted()
        .map { it.first }
        .flatMap { token ->
          if (token.startsWith("...")) {
            expandArgGroupToken(token, config)
          } else {
            listOf(token)
          }
        }.map(::detectArgumentPointingToTaskOutput)
    }

    val expandedCommand: String by lazy {
      argumentsWithDependencies
        .map { it.maybeSubstitute() }
        .toMutableList()
        .apply {
          // If custom redirection is specified we don't want to add extra redirection.
          if (last().startsWith('>')) {
            return@apply
          }
          // Without console use, stdout goes to the debug log by default.
          if (!usesConsole) {
            // If we're not using console, then this is the default redirection for stdout.
            add(">log:debug")
          }
          if (redirectStdoutTo != null) {
            add(">>$redirectStdoutTo")
          }
          if (redirectStderrTo != null) {
            add("2>>$redirectStderrTo")
          }
        }
        .joinToString(" ") {
          // Tokens containing a space are wrapped in single quotes so the shell keeps them as one
          // argument.
          if (it.contains(' ')) "'$it'"
          else it
        }
    }

    /**
     * Expand argument group token (e.g. ...args) into list of arguments.
     *
     * Argument group token can be defined as an object, a list (of tokens) or a string. The object
     * can define arguments `{"-arg": [value1, value2], "-otherArg": []}` to be transformed
     * into represented arguments in the same order: `-arg value1,value2 -otherArg`.
     *
     * @param token argument group token (e.g. ...args)
     * @param config configuration to find token definition
     *
     * @return individual arguments which belong to the group
     */
    private fun expandArgGroupToken(token: String, config: Config): List<String> {
      val objectKey = token.removePrefix("...")
      if (!config.hasPath(objectKey)) {
        throw ConfigException.BadValue(config.origin(), "cmd", "Argument ...$objectKey has no matching config object.")
      }
      val valueType = config.getValue(objectKey).valueType()
      // For these flags the values are joined with the platform path separator instead of a comma.
      val classpathPropertiesWhitelist =
        setOf(
          "--module-path",
          "-cp",
          "--classpath",
          "--upgrade-module-path",
          "--class-path",
        )
      return when (valueType) {
        ConfigValueType.LIST -> {
          config.read<List<String>>(objectKey)!!
        }
        ConfigValueType.STRING -> {
          config.getBraceExpandedStringList(objectKey)
        }
        ConfigValueType.OBJECT -> {
          val argMap = config.read<Map<String, List<String>>>(objectKey)!!
          buildList {
            for ((arg, vals) in argMap) {
              // An empty list or a single blank value emits only the flag, e.g. {"-otherArg": []}
              // gives just "-otherArg".
              if (vals.isEmpty() || vals.singleOrNull()?.isBlank() == true) {
                add(arg)
                continue
              } else {
                // handle paths joining with appropriate delimiter
                val delimiter =
                  if (arg in classpathPropertiesWhitelist) File.pathSeparator
                  else ","
                var join = vals.joinToString(delimiter)
                // Backslashes are doubled so they survive the later command-string parsing.
                if (join.contains('\\')) {
                  join = join.replace("\\", "\\\\")
                }
                // With the default separator, {"-cp": [a, b]} on a ':' platform gives "-cp" and
                // "a:b". With "=" it gives "-cp=a:b".
                if (argSeparator == " ") {
                  add(arg)
                  add(join)
                } else {
                  add("$arg$argSeparator$join")
                }
              }
            }
          }
        }
        else -> {
          throw ConfigException.BadValue(config.origin(), "cmd", "Argument group $objectKey must be an object or list.")
        }
      }
    }
  }
}
