/*
 * Opens a tapped summary through the store, which returns an error string or null, and navigates
 * to the "detail" route only when it is null.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSummary

/**
 * Open a message and push the detail screen. If opening fails, the error is shown as a toast
 * instead.
 */
internal suspend fun mailboxFlowOpen(
    store: MailStore,
    summary: MailSummary,
    navController: NavHostController,
    toast: MutableState<String?>,
) {
    val error = store.open(summary)
    // Exactly one of toast or navigation happens, so a failed open leaves the user where they
    // were.
    if (error != null) toast.value = error else navController.navigate("detail")
}
