/*
 * Signs a user in with two steps, a mailbox credential check on the server and a Supabase sign-in,
 * then asks the server to authorise the session. signIn runs atriomailSignIn, then client.signIn,
 * then check, in that order, because check needs the access token that sign-in sets. Failures are
 * returned as a Result with a user-facing reason rather than thrown, and server or network trouble
 * reads as UNAVAILABLE.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.util.Log
import kotlinx.coroutines.CancellationException

/**
 * Sign-in and access checks for mailbox users and admins. The same sign-in
 * covers both; the role comes from the server's access check.
 */
object MailAccess {

    /**
     * Outcome of a sign-in or access check: role and email come from the server only when ok is
     * true, and reason is set only when it is false.
     */
    data class Result(
        val ok: Boolean,
        val role: MailSession.Role = MailSession.Role.MAILBOX,
        val email: String = "",
        val reason: String = "",
    )

    const val UNAVAILABLE =
        "Email services are temporarily unavailable. Please try again later."
    const val SIGN_IN_FAILED =
        "We couldn't sign you in. Check your details and try again."

    /** Default display name derived from the mailbox address. */
    fun nameFromEmail(email: String): String =
        email.substringBefore("@").ifEmpty { "User" }
            .split('.', '_', '-')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    /**
     * Validate the mailbox credentials on the server. Returns whether they were
     * accepted, plus the server reason when known.
     */
    suspend fun atriomailSignIn(email: String, password: String): Pair<Boolean, String?> {
        // Any exception but cancellation, including a network failure, gives false with no reason,
        // so callers fall back to their own message.
        try {
            val body = ServerFn.call(
                Backend.Fn.ATRIOMAIL_SIGN_IN,
                mapOf("email" to email, "password" to password),
            ) as? Map<String, Any?>
            // A missing or non-map body counts as rejected.
            val ok = body?.bool("ok") ?: false
            return ok to (body?.get("reason") as? String)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("MailAccess", "atriomailSignIn failed", e)
            return false to null
        }
    }

    /**
     * Validate the mailbox credentials, sign in to Supabase and authorise the
     * session. Signs out again when the access check fails.
     */
    suspend fun signIn(client: SupabaseClient, rawEmail: String, password: String): Result {
        val email = rawEmail.trim().lowercase()
        // A rejected mailbox check does not stop the flow; its reason is used only if the Supabase
        // sign-in below fails.
        val (ok, reason) = atriomailSignIn(email, password)
        try {
            client.signIn(email, password)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("MailAccess", "supabase sign-in failed", e)
            return Result(false, reason = reason ?: SIGN_IN_FAILED)
        }
        val check = check(client)
        // A refused check ends the client session before the refusal is returned.
        if (!check.ok) { client.signOut(); return check }
        // Keep the mailbox password only when the mailbox credentials were accepted.
        client.mailboxPassword = if (ok) password else null
        return check
    }

    /** Ask the server to authorise the current session. */
    suspend fun check(client: SupabaseClient): Result {
        // Without a token there is no session to authorise, so no server call is made.
        if (client.accessToken == null) return Result(false, reason = "Please sign in.")
        return try {
            val body = client.authedCall(
                Backend.Fn.VERIFY_MAIL_ACCESS, null,
            ) as? Map<String, Any?> ?: return Result(false, reason = UNAVAILABLE)
            if (body.bool("ok")) {
                // Any role other than exactly "admin", including an empty one, maps to MAILBOX.
                val role = if (body.str("role") == "admin") MailSession.Role.ADMIN
                else MailSession.Role.MAILBOX
                Result(true, role, body.str("email"))
            } else {
                val reason = body.str("reason")
                Result(
                    false,
                    reason = reason.ifEmpty { "You don't have permission to access this mailbox." },
                )
            }
        } catch (e: ServerFnException) {
            // An unauthorized error asks the user to sign in again; every other server error reads
            // as unavailable.
            if (e.unauthorized) Result(false, reason = "Please sign in.")
            else Result(false, reason = UNAVAILABLE)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("MailAccess", "verify failed", e)
            Result(false, reason = UNAVAILABLE)
        }
    }
}
