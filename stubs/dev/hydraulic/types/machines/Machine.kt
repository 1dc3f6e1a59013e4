// Stand-in for the maker's machine types library, which this project may not use: only the members
// that the build tool calls, read from the JVM's os.name and os.arch.
package dev.hydraulic.types.machines

data class Machine(val os: OperatingSystem, val cpu: CPUArchitecture) {
    enum class OperatingSystem(val identifier: String) { LINUX("linux"), MAC("mac"), WINDOWS("windows") }

    enum class CPUArchitecture(val identifier: String) { AMD64("amd64"), AARCH64("aarch64") }

    override fun toString() = "${os.identifier}.${cpu.identifier}"

    companion object {
        fun current(): Machine {
            val osName = System.getProperty("os.name").lowercase()
            val os = when {
                osName.startsWith("windows") -> OperatingSystem.WINDOWS
                osName.startsWith("mac") -> OperatingSystem.MAC
                else -> OperatingSystem.LINUX
            }
            val arch = System.getProperty("os.arch").lowercase()
            val cpu = if (arch == "aarch64" || arch == "arm64") CPUArchitecture.AARCH64 else CPUArchitecture.AMD64
            return Machine(os, cpu)
        }
    }
}
