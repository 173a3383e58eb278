/*
 * Draws one search-result row in a lazy list from its index. It reads the summary from items, then
 * passes MessageRow the current folder, whether this message is being opened, and two callbacks.
 * Starring runs quickAct on scope and toasts any message it returns. Opening first saves the
 * current query as a recent search.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAction
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSummary
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchItemContent(
    private val items: List<MailSummary>,
    private val store: MailStore,
    private val scope: CoroutineScope,
    private val onToast: (String) -> Unit,
    private val query: MutableState<String>,
    private val onOpen: (MailSummary) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val summary = items[index]
        val folder = store.folder
        // The row shows as opening only when store.opening equals this summary's uid.
        val isOpening = store.opening == summary.uid
        // The lambda is remembered, so it is rebuilt only when its inputs change. It picks Unstar
        // for a starred summary and Star otherwise.
        val onToggleStar: () -> Unit = remember(scope, store, summary, onToast) {
            {
                scope.launch {
                    store.quickAct(summary, if (summary.star) MailAction.Unstar else MailAction.Star)?.let(onToast)
                }
            }
        }
        val onOpenWith: () -> Unit = remember(query, store, onOpen, summary) {
            {
                // The query is saved as recent even when the tap is then ignored.
                AppPrefs.addRecent(query.value)
                // Ignore taps while another message is still being opened
                if (store.opening == null) onOpen(summary)
            }
        }
        MessageRow(summary, folder, isOpening, onToggleStar, onOpenWith)
    }
}
