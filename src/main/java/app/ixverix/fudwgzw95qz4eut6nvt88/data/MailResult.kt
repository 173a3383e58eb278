/*
 * Outcome of a mail call: data, or a reason with an auth flag.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

sealed class MailResult<out T> {
    data class Ok<T>(val data: T) : MailResult<T>()
    data class Fail(val reason: String, val auth: Boolean = false) : MailResult<Nothing>()
}
