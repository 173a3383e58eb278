/*
 * Account removal here consists only of a sign-out, wrapped in the same exception-swallowing
 * runCatching as signOutAccount.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import app.ixverix.fudwgzw95qz4eut6nvt88.data.SupabaseClient

/**
 * Removing the account signs out of Supabase. Signing out is best-effort; a failure is ignored.
 */
internal suspend fun mailboxFlowRemoveAccount(client: SupabaseClient) {
    runCatching { client.signOut() }
}
