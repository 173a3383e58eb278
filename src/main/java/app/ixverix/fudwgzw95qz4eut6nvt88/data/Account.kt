/*
 * Describes one signed-in account. Its display name is derived from the email by
 * MailAccess.nameFromEmail on every read.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession.Role

/** A signed-in mailbox account. The same email can be signed in more than once; `slot` tells them
 *  apart. */
data class Account(val slot: String, val email: String, val role: Role) {
    val name: String get() = MailAccess.nameFromEmail(email)
}
