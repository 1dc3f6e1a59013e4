/*
 * Fetches a file with the JDK HTTP client, following redirects, into the folder that
 * CachedTreeTask supplies, and takes the file inside the cache entry as its result. The cache key
 * is the URL alone, so changing the mirrors or headers reuses the existing entry.
 */
package hydraulic.factory.tasks.std

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.ResourceBundle

/** Downloads [url], or else one of its [mirrors], into the cache; the result is the downloaded file. */
class DownloadTask(
    buildContext: BuildContext,
    private val url: URI,
    private val mirrors: List<URI>,
    private val tryInOrder: Boolean,
    private val httpHeaders: Map<String, String>,
    private val repeatOnFailure: Boolean,
) : CachedTreeTask(buildContext, 1) {
    companion object {
        val supportedProtocols = setOf("http", "https")
    }

    /**
     * The last path segment: "/dist/tool.zip" gives "tool.zip", and a path ending in '/' gives
     * "download".
     */
    private val fileName = url.path.substringAfterLast('/').ifEmpty { "download" }

    override val cliName get() = url.toString()
    override val taskDisplayName get() = "Download $url"
    override val usesConsole get() = false
    override val cacheKey get() = url.toString()

    override fun description(translations: ResourceBundle?): String? = null

    override fun build(shell: Shell) {
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        // The primary URL is always tried first; the mirrors follow in order or shuffled.
        val sources = listOf(url) + if (tryInOrder) mirrors else mirrors.shuffled()
        val failures = mutableListOf<String>()
        // With repeatOnFailure the whole source list is tried twice. The first 200 response
        // returns, and every failure is kept for the final error.
        repeat(if (repeatOnFailure) 2 else 1) {
            for (source in sources) {
                try {
                    val request = HttpRequest.newBuilder(source).apply { httpHeaders.forEach(::header) }.build()
                    val response = client.send(request, HttpResponse.BodyHandlers.ofFile(shell.path(fileName)))
                    if (response.statusCode() == 200) return
                    failures += "$source: HTTP ${response.statusCode()}"
                } catch (e: Exception) {
                    failures += "$source: $e"
                }
            }
        }
        throw UserError("Could not download $url:\n" + failures.joinToString("\n"))
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)
}
