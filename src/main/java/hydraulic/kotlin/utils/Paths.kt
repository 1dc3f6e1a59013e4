/*
 * Checks that a path exists, or exists as a regular file, and returns it for chaining; a failed
 * check throws.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

fun Path.verifyExists(): Path {
    if (!Files.exists(this)) throw ExtendedNoSuchFileException(this, null)
    return this
}

fun Path.verifyIsExistingFile(): Path {
    UserError.verify(verifyExists().isRegularFile(), "$this is not a file.")
    return this
}
