/*
 * Holds the signed-in account's identity and role; only the ADMIN role is view-only.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** The logged-in account. */
data class MailSession(
    val email: String,
    val name: String,
    val role: Role,
) {
    enum class Role { ADMIN, MAILBOX }
    val viewOnly: Boolean get() = role == Role.ADMIN
}
