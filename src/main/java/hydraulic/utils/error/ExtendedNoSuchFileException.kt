package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** A [NoSuchFileException] whose message suggests the closest file name in the same folder. */
class ExtendedNoSuchFileException(val path: Path, reason: String?) : NoSuchFileException(path.toString(), null, reason) {
    /** The sibling whose name is closest to the missing one by edit distance, or null when none is close. */
    val mostSimilarFileName: String? by lazy {
        val folder = path.toAbsolutePath().parent
        if (folder == null || !folder.isDirectory()) return@lazy null
        val wanted = path.name
        folder.listDirectoryEntries()
            .map { it.name to editDistance(wanted, it.name) }
            .filter { (_, distance) -> distance <= maxOf(2, wanted.length / 3) }
            .minByOrNull { it.second }?.first
    }

    override val message: String
        get() = "File not found: $path" + (reason?.let { ": $it" } ?: "") +
            (mostSimilarFileName?.let { "\nDid you mean: $it" } ?: "")

    private fun editDistance(a: String, b: String): Int {
        var previous = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            current[0] = i + 1
            for (j in b.indices) {
                current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, previous[j] + if (a[i] == b[j]) 0 else 1)
            }
            previous = current
        }
        return previous[b.length]
    }
}
