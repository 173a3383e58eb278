/*
 * Fetches one attachment from the MailStore, opens it as a file, and shows any message through
 * onToast; downloading is cleared once done.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAttachment
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailResult
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore

internal suspend fun downloadAttachment(
    store: MailStore,
    attachment: MailAttachment,
    onToast: (String) -> Unit,
    context: Context,
    downloading: MutableState<Int?>,
) {
    // The attachment is looked up by its index.
    when (val result = store.attachment(attachment.index)) {
        is MailResult.Ok -> {
            val (name, mime, bytes) = result.data
            // A non-null result from openFile is shown as a toast.
            openFile(context, name, mime, bytes)?.let(onToast)
        }
        is MailResult.Fail -> onToast(result.reason)
    }
    // This runs after both a success and a failure, so the in-progress marker ends either way.
    downloading.value = null
}
