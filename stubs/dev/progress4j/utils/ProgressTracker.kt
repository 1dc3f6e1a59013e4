// Stand-in for the maker's progress reporting library, which this project may not use: only the
// members that the build tool calls.
package dev.progress4j.utils

/** Receives progress reports: [completed] of [expected] units, with an optional message. */
fun interface ProgressTracker {
    fun report(completed: Long, expected: Long, message: String?)
}

/** Drops every report. */
object IgnoreProgress : ProgressTracker {
    override fun report(completed: Long, expected: Long, message: String?) {}
}

/** Reports i of n to [tracker] as the i-th item is consumed. */
fun <T> Iterable<T>.withProgress(tracker: ProgressTracker): Iterable<T> {
    val items = toList()
    return Iterable {
        items.asSequence().mapIndexed { i, item ->
            tracker.report(i + 1L, items.size.toLong(), item.toString())
            item
        }.iterator()
    }
}
