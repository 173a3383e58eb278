/*
 * Handles a status or move change from the reader. The store performs the change and reports
 * success plus optional text. Any text becomes the toast, and the reader closes only on success
 * with no current message left.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.MessageAction

/**
 * Apply a status/move change to the open message, show the result toast, and leave the reader once
 * the change succeeded and no message is open anymore.
 */
internal suspend fun mailboxFlowUpdate(
    store: MailStore,
    action: MessageAction.Update,
    navController: NavHostController,
    toast: MutableState<String?>,
) {
    val (actionOk, actionMessage) = store.act(action.action, action.to)
    if (actionMessage != null) toast.value = actionMessage
    // A successful change that leaves a message open keeps the reader on screen, and a failed
    // change never navigates.
    if (actionOk && store.current == null) navController.popBackStack()
}
