/*
 * Does the same save as composeSheetSaveDraft. ComposeSheetDisposeEffect calls this one from a
 * background IO coroutine when the sheet is torn down.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Draft
import app.ixverix.fudwgzw95qz4eut6nvt88.data.DraftBox
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession
import app.ixverix.fudwgzw95qz4eut6nvt88.data.OutAttachment

/** Saves the current form as a draft. */
internal fun composeSheetSaveDraftOnDispose(
    session: MailSession,
    initial: Draft,
    toState: MutableState<String>,
    ccState: MutableState<String>,
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
    filesState: MutableState<List<OutAttachment>>,
) {
    // The states are read when this runs, which may be after the sheet's dispose has returned.
    DraftBox.save(
        session.email,
        currentDraft(initial, toState.value, ccState.value, subjectState.value, bodyState.value, filesState.value),
    )
}
