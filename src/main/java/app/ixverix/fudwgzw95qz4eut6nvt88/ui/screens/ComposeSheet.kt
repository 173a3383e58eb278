/*
 * Shows a bottom sheet for writing and sending one email, seeded from a Draft, and ends on a short
 * "Sent" confirmation. Edits live in local Compose state, and sendState moves from Editing to
 * Sending and then to Sent or back to Editing. Picked files go through readAttachment on the IO
 * dispatcher and are checked against the count and size limits before they join the list. The
 * draft is saved every 30 seconds and again when the sheet leaves composition, unless it was
 * discarded or sent. Sending hands a Draft to onSend, which returns null on success or an error
 * message to show.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Draft
import app.ixverix.fudwgzw95qz4eut6nvt88.data.DraftBox
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession
import app.ixverix.fudwgzw95qz4eut6nvt88.data.OutAttachment
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.Avatar
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-file limit of 8 MiB (8,388,608 bytes), compared against the decoded byte count, not the
 * base64 length.
 */
internal const val MAX_FILE = 8L * 1024 * 1024
/**
 * Combined limit of 10 MiB (10,485,760 bytes) over all attachments, so two 6 MB files cannot both
 * be attached.
 */
internal const val MAX_TOTAL = 10L * 1024 * 1024
/**
 * Counts attachments already on the draft, so a draft with 4 files accepts only one more from a
 * pick.
 */
internal const val MAX_FILES = 5

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeSheet(
    session: MailSession,
    initial: Draft,
    resumable: Boolean = false,
    onClose: () -> Unit,
    onSend: suspend (Draft) -> String?,
    onSent: () -> Unit,
) {
    // Keyed on initial, so passing a different Draft resets to, cc, subject, body and files to
    // that draft's values.
    var to by remember(initial) { mutableStateOf(initial.to) }
    var cc by remember(initial) { mutableStateOf(initial.cc) }
    var subject by remember(initial) { mutableStateOf(initial.subject) }
    var body by remember(initial) { mutableStateOf(initial.body) }
    var files by remember(initial) { mutableStateOf(initial.attachments) }
    // Not keyed on initial, so the send state and error survive a change of initial.
    var sendState by remember { mutableStateOf(SendState.Editing) }
    var error by remember { mutableStateOf("") }
    // The Cc field starts open only when the seeded cc has non-blank text; otherwise the "Cc" link
    // beside To opens it.
    var showCcField by remember(initial) { mutableStateOf(initial.cc.isNotBlank()) }
    // Set only by the delete button, so the dispose handler does not save a draft the user has
    // just thrown away.
    var discarded by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val ctx = LocalContext.current

    // Attachment picker: each file is read as base64 with name, type and size.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Works on a copy of the list and assigns files once at the end, so the UI sees a single
        // update after all picked URIs are handled.
        scope.launch {
            val next = files.toMutableList()
            for (uri in uris) {
                // Further URIs are dropped without a message once five files are held.
                if (next.size >= MAX_FILES) break
                // A URI that cannot be read yields null and is skipped without an error.
                val a = withContext(Dispatchers.IO) { ctx.readAttachment(uri) } ?: continue
                // An oversized file is skipped and the loop goes on, so smaller files picked with
                // it are still added; only the last error message remains.
                if (a.size > MAX_FILE) { error = "${a.name} is over 8 MB."; continue }
                // Stops the whole loop, not only this file: with 6 MB already attached, a 5 MB
                // file gives 11 MB > 10 MB, so it and any later URIs are dropped.
                if (next.sumOf { it.size } + a.size > MAX_TOTAL) { error = "Attachments exceed 10 MB total."; break }
                next.add(a)
            }
            files = next
        }
    }

    // Draft auto-save every 30s while editing.
    LaunchedEffect(Unit) {
        // Loops until the effect leaves composition; keyed on Unit, so it starts once and is not
        // restarted by edits.
        while (true) {
            delay(30_000)
            // Skips saves while sending or after sending, and never saves an all-blank draft.
            if (sendState == SendState.Editing && hasContent(to, cc, subject, body, files)) {
                scope.launch(Dispatchers.IO) {
                    // Builds the draft from the field values current at this tick.
                    DraftBox.save(session.email, currentDraft(initial, to, cc, subject, body, files))
                }
            }
        }
    }
    // Persist on dismiss (unless discarded).
    DisposableEffect(Unit) {
        // Runs when the sheet leaves composition, whether from close, swipe or onSent.
        onDispose {
            // A sent message is excluded because its draft was already cleared.
            if (!discarded && sendState != SendState.Sent && hasContent(to, cc, subject, body, files)) {
                // Saves directly rather than through scope, which leaves composition together with
                // this effect.
                DraftBox.save(session.email, currentDraft(initial, to, cc, subject, body, files))
            }
        }
    }

    // Case-insensitive, so a subject of "RE: hello" gives the title "Reply"; a reply check wins
    // over forward.
    val isReply = initial.subject.startsWith("Re:", true)
    val isForward = initial.subject.startsWith("Fwd:", true)
    val title = when { isReply -> "Reply"; isForward -> "Forward"; else -> "New message" }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the To field gates sending; Cc, subject and body may be empty.
    val canSend = to.isNotBlank() && sendState == SendState.Editing

    ModalBottomSheet(
        onDismissRequest = { if (sendState == SendState.Editing) onClose() },
        sheetState = sheetState,
        containerColor = Theme.card,
    ) {
        // Switches on a Boolean, so going from Editing to Sending keeps the form and only the Sent
        // state brings in the confirmation.
        AnimatedContent(
            targetState = sendState == SendState.Sent,
            transitionSpec = {
                (fadeIn() + scaleIn(spring(dampingRatio = 0.5f), initialScale = 0.8f)) togetherWith fadeOut()
            },
            label = "sent",
        ) { sent ->
            if (sent) {
                // Fixed 380 dp height keeps the sheet from collapsing to the size of the short
                // confirmation.
                Column(
                    modifier = Modifier.fillMaxWidth().height(380.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Box(
                        modifier = Modifier.size(84.dp).background(Theme.success, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Check, null, Modifier.size(44.dp), tint = Theme.onPrimary) }
                    Spacer(Modifier.height(18.dp))
                    Text("Sent", color = Theme.foreground, style = manrope(24.sp, FontWeight.ExtraBold))
                    Text("Your message is on its way.", color = Theme.mutedFg, style = manrope(14.sp))
                }
            } else {
                // imePadding keeps the form above the soft keyboard.
                Column(modifier = Modifier.imePadding().navigationBarsPadding()) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Close is disabled while a send is in flight, matching the dismiss rule
                        // at the sheet.
                        IconButton(
                            onClick = onClose,
                            enabled = sendState == SendState.Editing,
                            content = composeSheetCloseIcon,
                        )
                        Text(
                            title,
                            style = manrope(18.sp, FontWeight.ExtraBold),
                            color = Theme.foreground,
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(
                            onClick = { pick.launch(arrayOf("*/*")) },
                            enabled = sendState == SendState.Editing && files.size < MAX_FILES,
                            content = composeSheetAttachIcon,
                        )
                        // Sets discarded before onClose so the dispose handler skips saving, and
                        // clears the stored draft for this account.
                        IconButton(
                            onClick = { discarded = true; DraftBox.clear(session.email); onClose() },
                            enabled = sendState == SendState.Editing,
                            content = composeSheetDiscardIcon,
                        )
                        // Clears any old error and enters Sending before the coroutine starts,
                        // which disables every editing control.
                        Button(
                            onClick = {
                                error = ""; sendState = SendState.Sending
                                scope.launch {
                                    // Same result as currentDraft; fields of initial not edited
                                    // here are carried over unchanged.
                                    val d = initial.copy(
                                        to = to, cc = cc, subject = subject, body = body, attachments = files,
                                    )
                                    // onSend reports failure by returning a message and success by
                                    // returning null.
                                    val failure = onSend(d)
                                    if (failure != null) {
                                        // On failure all edits are kept and sending can be
                                        // retried.
                                        sendState = SendState.Editing; error = failure
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    } else {
                                        // Clears the stored draft before Sent so neither auto-save
                                        // nor dispose writes it back.
                                        DraftBox.clear(session.email)
                                        sendState = SendState.Sent
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        // Holds the confirmation for 1.1 s so its animation can
                                        // play before onSent closes the flow.
                                        delay(1_100)
                                        onSent()
                                    }
                                }
                            },
                            enabled = canSend,
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Theme.primary,
                                contentColor = Theme.onPrimary,
                                disabledContainerColor = Theme.primary.copy(
                                    alpha = if (sendState == SendState.Sending) 0.85f else 0.35f),
                                disabledContentColor = Theme.onPrimary,
                            ),
                        ) {
                            // The spinner replaces the send icon only during Sending.
                            if (sendState == SendState.Sending) {
                                CircularProgressIndicator(
                                    Modifier.size(15.dp), color = Theme.onPrimary, strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(16.dp))
                            }
                            Spacer(Modifier.width(7.dp))
                            Text(
                                if (sendState == SendState.Sending) "Sending…" else "Send",
                                style = manrope(14.5.sp, FontWeight.ExtraBold),
                            )
                        }
                    }

                    // Only a caption; whether a draft was restored is decided by the caller.
                    if (resumable) {
                        Text(
                            "Draft restored",
                            Modifier.padding(start = 18.dp, bottom = 4.dp),
                            color = Theme.secondaryFg,
                            style = manrope(11.5.sp, FontWeight.SemiBold),
                        )
                    }

                    // From
                    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("From", color = Theme.mutedFg, style = manrope(14.sp),
                            modifier = Modifier.width(64.dp))
                        Avatar(session.name, 24.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(session.email, style = manrope(14.sp, FontWeight.Bold),
                            color = Theme.foreground, maxLines = 1)
                    }
                    Hairline()
                    FieldRow(
                        "To", to, { to = it }, KeyboardType.Email,
                        trailing = if (!showCcField) ({
                            Text("Cc", Modifier.clickable { showCcField = true }.padding(8.dp),
                                style = manrope(13.5.sp, FontWeight.Bold), color = Theme.primary)
                        }) else null,
                    )
                    // Cc is shown whenever showCcField is true, even if its text is later cleared.
                    if (showCcField) FieldRow("Cc", cc, { cc = it }, KeyboardType.Email)
                    FieldRow("Subject", subject, { subject = it }, KeyboardType.Text, bold = true)

                    // Attachment chips
                    if (files.isNotEmpty()) {
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each chip shows name and size; the same icon is used for every file
                            // type.
                            files.forEach { f ->
                                Row(
                                    Modifier.fillMaxWidth()
                                        .background(Theme.secondary, RoundedCornerShape(12.dp))
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Filled.PictureAsPdf, null, Modifier.size(18.dp), tint = Theme.secondaryFg)
                                    Spacer(Modifier.width(8.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(f.name, style = manrope(13.5.sp, FontWeight.SemiBold),
                                            color = Theme.foreground, maxLines = 1)
                                        Text(humanSize(f.size), style = manrope(11.5.sp), color = Theme.mutedFg)
                                    }
                                    // The remove control is hidden while sending so the list
                                    // cannot change under an in-flight send.
                                    if (sendState == SendState.Editing) {
                                        // files - f makes a new list without the first element
                                        // equal to f, and the assignment triggers recomposition.
                                        Icon(Icons.Filled.Close, "Remove ${f.name}",
                                            Modifier.size(18.dp)
                                                .clickable { files = files - f }.padding(2.dp),
                                            tint = Theme.mutedFg)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }

                    // Body
                    BasicTextField(
                        value = body,
                        onValueChange = { body = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp, max = 420.dp)
                            .verticalScroll(rememberScrollState()),
                        textStyle = manrope(15.sp).copy(color = Theme.foreground, lineHeight = 22.sp),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences),
                        cursorBrush = SolidColor(Theme.primary),
                        decorationBox = { inner ->
                            Box(Modifier.padding(18.dp)) {
                                // The placeholder is drawn under the inner field only while the
                                // body is empty.
                                if (body.isEmpty()) Text("Write your message…",
                                    color = Theme.mutedFg, style = manrope(15.sp))
                                inner()
                            }
                        },
                    )

                    // Shows both picker and send errors; an error stays until the next send
                    // attempt clears it.
                    if (error.isNotEmpty()) {
                        Text(
                            error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth()
                                .background(Theme.destructive.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                                .padding(12.dp),
                            color = Theme.destructive,
                            style = manrope(13.sp, FontWeight.SemiBold),
                        )
                    }
                    // Only a notice; this branch does not change canSend.
                    if (session.viewOnly) {
                        Text("Admins can't send mail.", Modifier.padding(16.dp),
                            color = Theme.mutedFg, style = manrope(13.sp))
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Single-line labelled input used for To, Cc and Subject. The label column is fixed at 64 dp so
 * the fields line up with the From row. Sentence capitalisation applies only to the Text keyboard,
 * so address fields are not capitalised. The Next IME action suggests the following field, and a
 * hairline is drawn under each row.
 */
@Composable
private fun FieldRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboard: KeyboardType,
    bold: Boolean = false,
    trailing: @Composable (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 18.dp, end = 10.dp).heightIn(min = 50.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Theme.mutedFg, style = manrope(14.sp),
            modifier = Modifier.width(64.dp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f).padding(vertical = 14.dp),
            textStyle = manrope(15.sp, if (bold) FontWeight.Bold else FontWeight.SemiBold)
                .copy(color = Theme.foreground),
            keyboardOptions = KeyboardOptions(
                capitalization = if (keyboard == KeyboardType.Text) KeyboardCapitalization.Sentences
                else KeyboardCapitalization.None,
                keyboardType = keyboard,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
            cursorBrush = SolidColor(Theme.primary),
        )
        trailing?.invoke()
    }
    Hairline()
}

/**
 * Draws a 0.7 dp divider inset 18 dp from the start, aligned with the field labels.
 */
@Composable
private fun Hairline() {
    Box(Modifier.fillMaxWidth().padding(start = 18.dp).height(0.7.dp).background(Theme.border))
}

/**
 * True if any text field has a non-whitespace character or any file is attached, so a draft of
 * only spaces is not saved.
 */
internal fun hasContent(
    to: String, cc: String, subject: String, body: String, files: List<OutAttachment>,
) = to.isNotBlank() || cc.isNotBlank() || subject.isNotBlank() || body.isNotBlank() || files.isNotEmpty()

/**
 * Overlays the edited values on initial so any other Draft fields are kept.
 */
internal fun currentDraft(
    initial: Draft, to: String, cc: String, subject: String, body: String, files: List<OutAttachment>,
) = initial.copy(to = to, cc = cc, subject = subject, body = body, attachments = files)

/**
 * Turns a byte count into a label, truncating rather than rounding to two decimals.
 */
private fun humanSize(bytes: Long): String =
    when {
        // Dividing by 1024*1024/100 gives hundredths of a MB: 1,572,864 bytes gives 150, which
        // gives "1.5 MB", and 2,048 bytes falls through to "2 KB".
        bytes >= 1024 * 1024 -> "${(bytes / (1024 * 1024.0 / 100)).toInt() / 100.0} MB"
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }

/** Read a picked document Uri into an outgoing attachment (base64 + metadata). */
internal fun Context.readAttachment(uri: Uri): OutAttachment? = runCatching {
    var name: String? = null
    // A null cursor or missing DISPLAY_NAME column leaves name unset rather than failing.
    contentResolver.query(uri, null, null, null, null)?.use { c ->
        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (c.moveToFirst() && i >= 0) name = c.getString(i)
    }
    // Falls back to the URI's last path segment, then to "attachment".
    if (name == null) name = uri.lastPathSegment ?: "attachment"
    // Reads the whole file into memory; the caller applies the size limits only after this
    // returns. If no stream can be opened, this returns null from readAttachment.
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // An unknown content type becomes "application/octet-stream".
    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
    // NO_WRAP keeps the base64 text on one line, and size is the raw byte count, not the encoded
    // length.
    OutAttachment(
        name = name!!,
        mime = mime,
        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
        size = bytes.size.toLong(),
    )
}.getOrNull()
