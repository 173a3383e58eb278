/*
 * Loads the picked URIs as attachments off the main thread, then checks the count, per-file size
 * and total size in that order. The first failed check sets the error and leaves the list
 * unchanged.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.ixverix.fudwgzw95qz4eut6nvt88.data.OutAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the selected files and adds them to the attachments; on violation, sets an error instead.
internal suspend fun composeSheetPickFiles(
    uris: List<Uri>,
    context: Context,
    filesState: MutableState<List<OutAttachment>>,
    errorState: MutableState<String>,
) {
    // URIs for which readAttachment returns null are dropped without an error.
    val loaded = withContext(Dispatchers.IO) {
        uris.mapNotNull { context.readAttachment(it) }
    }
    // The count includes files already attached: 3 attached plus 3 picked gives 6, which is over
    // 5, so nothing is added.
    if (loaded.size + filesState.value.size > MAX_FILES) {
        errorState.value = "You can attach up to 5 files."
        return
    }
    if (loaded.any { it.size > MAX_FILE }) {
        errorState.value = "One of the attachments is too large (max 8 MB per file)."
        return
    }
    // For example, 6 MB already attached plus a 5 MB pick totals 11 MB, which is over the 10 MB
    // cap.
    val total = loaded.sumOf { it.size } + filesState.value.sumOf { it.size }
    if (total > MAX_TOTAL) {
        errorState.value = "Attachments are too large (10 MB in total)."
        return
    }
    // Skip files whose name+size match an already chosen one.
    filesState.value = (filesState.value + loaded).distinctBy { it.name to it.size }
    // A successful pick clears any earlier error message.
    errorState.value = ""
}
