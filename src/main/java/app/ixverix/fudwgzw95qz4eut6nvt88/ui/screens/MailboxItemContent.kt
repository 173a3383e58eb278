/*
 * Renders one mailbox entry in a lazy list by wrapping the summary at index i in a swipe row,
 * where one swipe direction archives it and the other deletes it. Inside the swipe row, a message
 * row lets the user star the message or open it. Every action goes through quick with the same
 * haptics, scope, store and toast callback, and only the MailAction and the optional target folder
 * differ.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAction
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSummary
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.mailboxListItem(
    i: Int,
    items: List<MailSummary>,
    store: MailStore,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    onOpenMessage: (MailSummary) -> Unit,
) {
    // i must lie within the indices of items, or this lookup throws.
    val summary = items[i]
    // Keyed on every captured value, so this callback is rebuilt only when one of them changes.
    val swipeArchive = remember(haptics, scope, store, onToast, summary) {
        { quick(haptics, scope, store, onToast, summary, MailAction.Move, Folder.Archive) }
    }
    val swipeDelete = remember(haptics, scope, store, onToast, summary) {
        { quick(haptics, scope, store, onToast, summary, MailAction.Delete) }
    }
    SwipeRow(
        folder = store.folder,
        onEndToStart = swipeArchive,
        onStartToEnd = swipeDelete,
        modifier = Modifier.animateItem()
    ) {
        val openingUid = store.opening
        // A starred row asks for Unstar, and an unstarred row asks for Star.
        val toggleStar = remember(haptics, scope, store, onToast, summary) {
            { quick(haptics, scope, store, onToast, summary, if (summary.star) MailAction.Unstar else MailAction.Star) }
        }
        // Reads store.opening when the tap happens rather than at composition, so taps are ignored
        // while any message is being opened.
        val open = remember(store, onOpenMessage, summary) {
            { if (store.opening == null) onOpenMessage(summary) }
        }
        MessageRow(
            message = summary,
            folder = store.folder,
            dimmed = openingUid != null && openingUid == summary.uid,
            onToggleStar = toggleStar,
            onClick = open
        )
    }
}
