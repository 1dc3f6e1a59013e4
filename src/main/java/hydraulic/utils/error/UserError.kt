package hydraulic.utils.error

/** An error caused by the user's input: the app prints its message alone, with no stack trace. */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    constructor(cause: Throwable) : this(cause.message ?: cause.toString(), cause)

    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
