/*
 * Acts as the teardown result of a Compose DisposableEffect for the compose sheet. Dispose checks
 * the discard flag, the send state and the form content, then hands the save to a background
 * coroutine.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Draft
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession
import app.ixverix.fudwgzw95qz4eut6nvt88.data.OutAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Save a draft when the sheet closes while still editing with non-empty content, unless it was
// discarded.
internal class ComposeSheetDisposeEffect(
    private val discardedState: MutableState<Boolean>,
    private val sendStateHolder: MutableState<SendState>,
    private val toState: MutableState<String>,
    private val ccState: MutableState<String>,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val filesState: MutableState<List<OutAttachment>>,
    private val session: MailSession,
    private val initial: Draft,
) : DisposableEffectResult {
    override fun dispose() {
        // All three conditions must hold: a discard, any send state other than Editing, or an
        // empty form skips the save.
        if (!discardedState.value &&
            sendStateHolder.value == SendState.Editing &&
            hasContent(toState.value, ccState.value, subjectState.value, bodyState.value, filesState.value)
        ) {
            // A new IO scope that is not tied to the composition keeps the save off the main
            // thread and lets it finish after the sheet is gone.
            CoroutineScope(Dispatchers.IO).launch {
                // The save reads the form states when the coroutine runs, not at dispose time.
                composeSheetSaveDraftOnDispose(session, initial, toState, ccState, subjectState, bodyState, filesState)
            }
        }
    }
}
