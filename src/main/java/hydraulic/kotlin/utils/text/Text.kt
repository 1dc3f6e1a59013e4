/*
 * Converts identifiers between casing styles and joins lists into lines. It also splits a command
 * string into tokens the way a shell would, recording which tokens were quoted so callers can tell
 * literal text from syntax.
 */
package hydraulic.kotlin.utils.text

enum class CasingStyle { CAMEL_CASE, KEBAB_CASE, PASCAL_CASE }

/** Splits an identifier into lower case words, e.g. `usesConsole` in [CasingStyle.CAMEL_CASE] into `uses`, `console`. */
fun String.splitByStyle(style: CasingStyle): List<String> = when (style) {
    CasingStyle.KEBAB_CASE -> split('-')
    // Splits before each capital, so "HTTPServer" gives h, t, t, p, server; runs of capitals are
    // not kept together.
    CasingStyle.CAMEL_CASE, CasingStyle.PASCAL_CASE -> split(Regex("(?=[A-Z])")).filter { it.isNotEmpty() }.map { it.lowercase() }
}

fun List<String>.joinWithCasingStyle(style: CasingStyle): String = when (style) {
    CasingStyle.KEBAB_CASE -> joinToString("-") { it.lowercase() }
    CasingStyle.PASCAL_CASE -> joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
    // Pascal case with the first letter lowered: [uses, console] gives usesConsole.
    CasingStyle.CAMEL_CASE -> joinWithCasingStyle(CasingStyle.PASCAL_CASE).replaceFirstChar(Char::lowercaseChar)
}

fun <T> Iterable<T>.bulletedList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString("\n") { "- ${transform(it)}" }

fun <T> Iterable<T>.joinToLines(prefix: String = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString("\n") { prefix + (transform?.invoke(it) ?: it.toString()) }

fun String.splitToLineList(): List<String> = lines()

/**
 * Splits on blanks into (token, was quoted) pairs. Single and double quotes group, and a backslash escapes the
 * next character everywhere, inside quotes too.
 */
fun String.splitQuoted(): List<Pair<String, Boolean>> {
    val tokens = mutableListOf<Pair<String, Boolean>>()
    val current = StringBuilder()
    var quote: Char? = null
    var quoted = false
    var inToken = false
    var i = 0
    while (i < length) {
        val c = this[i]
        when {
            // A backslash takes priority over quotes and blanks. A lone trailing backslash fails
            // this test and is kept literally by a later branch.
            c == '\\' && i + 1 < length -> { current.append(this[++i]); inToken = true }
            quote != null -> if (c == quote) quote = null else current.append(c)
            // An empty quoted pair still makes a token: '' yields an empty string marked as
            // quoted, because inToken is set here.
            c == '\'' || c == '"' -> { quote = c; quoted = true; inToken = true }
            c.isWhitespace() -> if (inToken) {
                tokens += current.toString() to quoted
                current.clear()
                quoted = false
                inToken = false
            }
            else -> { current.append(c); inToken = true }
        }
        i++
    }
    if (inToken) tokens += current.toString() to quoted
    return tokens
}
