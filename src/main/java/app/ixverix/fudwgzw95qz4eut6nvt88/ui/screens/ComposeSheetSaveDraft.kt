/*
 * Builds a draft from the compose form's states through currentDraft and saves it to DraftBox for
 * the session's email. The save runs on whatever thread calls it.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Draft
import app.ixverix.fudwgzw95qz4eut6nvt88.data.DraftBox
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession
import app.ixverix.fudwgzw95qz4eut6nvt88.data.OutAttachment

/** Saves the current form as a draft. */
internal fun composeSheetSaveDraft(
    session: MailSession,
    initial: Draft,
    toState: MutableState<String>,
    ccState: MutableState<String>,
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
    filesState: MutableState<List<OutAttachment>>,
) {
    // The form states are read at call time, so the saved draft holds the latest edits.
    DraftBox.save(
        session.email,
        currentDraft(initial, toState.value, ccState.value, subjectState.value, bodyState.value, filesState.value),
    )
}
