/*
 * Wraps a config-defined task so that it runs as a layout-tree task, while its name and
 * description come from the wrapped task. Import sources are read from config input definitions,
 * choosing keys by the current machine.
 */
package hydraulic.factory.config.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell

import java.util.ResourceBundle

import org.jetbrains.annotations.VisibleForTesting

class LayoutTreeTask(private val delegate: ConfigDefinedTask) : AbstractLayoutTreeTask(delegate.buildContext, 1), BuildTask by delegate {
    /**
     * Mutable so that tests can swap in another machine and so change which input keys are read.
     */
    @VisibleForTesting
    internal var thisMachine: Machine = Machine.current()

    override fun calculateImports() {
        // Input config keys from the most machine-specific to the generic one.
        val inputKeys = listOf(
            "$thisMachine.inputs",
            "${thisMachine.os.identifier}.${thisMachine.cpu.identifier}.inputs",
            "${thisMachine.os.identifier}.inputs",
            "inputs"
        ).distinct()
        // Definitions from every matching key are joined in key order, and distinct() keeps a
        // repeated key from importing twice.
        importFromInputDefinitions(inputKeys.flatMap { k -> InputDefinition.fromConfig(k, delegate.config) })
    }

    override val taskDependencies: TaskDependencies
        get() = TaskDependencies(super.taskDependencies - delegate)

    override fun description(translations: ResourceBundle?): String? =
        delegate.description(translations)

    override val taskDisplayName: String
        get() = delegate.taskDisplayName

    override fun build(shell: Shell) {
        // Runs the layout-tree build, not the wrapped task's.
        super.build(shell)
    }

}
