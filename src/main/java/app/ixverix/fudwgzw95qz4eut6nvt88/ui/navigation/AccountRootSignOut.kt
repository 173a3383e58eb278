/*
 * Runs the client's sign-out inside runCatching, so this helper returns normally whatever signOut
 * throws.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import app.ixverix.fudwgzw95qz4eut6nvt88.data.SupabaseClient

/**
 * Signs the account out of Supabase. Signing out is best-effort; a failure is ignored.
 */
internal suspend fun signOutAccount(client: SupabaseClient) {
    runCatching { client.signOut() }
}
