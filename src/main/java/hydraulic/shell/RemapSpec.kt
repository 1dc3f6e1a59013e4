package hydraulic.shell

import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Rules for the paths of a copied or extracted tree, one a line: `GLOB` keeps matching paths, `-GLOB` drops them
 * (the last matching keep or drop rule wins; unmatched paths are kept), and `FROM -> TO` moves the file or folder
 * FROM to TO.
 */
class RemapSpec(text: String) {
    private val filters = mutableListOf<Pair<Boolean, java.nio.file.PathMatcher>>()
    private val moves = mutableListOf<Pair<String, String>>()

    init {
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                "->" in line -> moves += line.substringBefore("->").trim().trimEnd('/') to line.substringAfter("->").trim().trimEnd('/')
                line.startsWith("-") -> filters += false to FileSystems.getDefault().getPathMatcher("glob:" + line.drop(1))
                else -> filters += true to FileSystems.getDefault().getPathMatcher("glob:$line")
            }
        }
    }

    /** Where the relative [path] goes, or null when it is dropped. */
    fun map(path: String): String? {
        if (filters.lastOrNull { (_, matcher) -> matcher.matches(Path.of(path)) }?.first == false) return null
        for ((from, to) in moves) {
            if (path == from) return to
            if (path.startsWith("$from/")) return to + path.removePrefix(from)
        }
        return path
    }
}
