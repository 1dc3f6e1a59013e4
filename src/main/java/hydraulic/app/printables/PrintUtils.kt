/*
 * Writes warnings to standard error with a "Warning:" prefix, and can skip repeats of an identical
 * text using a set that is safe for concurrent use.
 */
package hydraulic.app.printables

import java.util.concurrent.ConcurrentHashMap

object PrintUtils {
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun printWarning(message: String) = System.err.println("Warning: $message")

    /** Prints each distinct warning text only once. */
    fun warnOnce(message: String) {
        if (warned.add(message)) printWarning(message)
    }
}

fun String.warnOnce() = PrintUtils.warnOnce(this)
