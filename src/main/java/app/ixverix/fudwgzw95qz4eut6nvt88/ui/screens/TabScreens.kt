/*
 * Draws the Folders, Search and Settings tabs of the mailbox. Folders lists every Folder with the
 * current one marked and the Inbox unread count. Search edits store.query, which MailStore.list
 * applies, and shows recent searches while the query is blank. Settings is a scrolling column of
 * card sections: account, appearance, signature (text, accent colour, logo), quiet hours, about
 * and sign out; every change goes through AppPrefs or MailSignature. AppearanceOption and Divider
 * are the pieces ComposableSingletonsTabScreens calls back into.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSignature
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSummary
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.Avatar
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.icon
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.tint
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Appearance
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One row per folder in Folder.entries order. The current folder gets the secondary background,
 * bold text and a check; Inbox shows store.unread when it is above zero. A tap hands the folder to
 * onPick, which decides whether anything changes.
 */
@Composable
fun FoldersScreen(store: MailStore, padding: PaddingValues, onPick: (Folder) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .padding(padding)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        FoldersTitle("Folders")
        // The 16 dp padding comes before settingsCard, so the card is inset from both screen edges
        // while its rows still fill the card's own width.
        Column(modifier = Modifier.padding(horizontal = 16.dp).settingsCard()) {
            // The index is used only to skip the divider above the first row, so a list of n
            // folders gets n − 1 dividers.
            Folder.entries.forEachIndexed { i, folder ->
                val current = store.folder == folder
                // 60 dp is the 16 dp row padding plus the 32 dp icon box plus the 12 dp spacer, so
                // the line starts under the label and not under the icon.
                if (i > 0) Divider(60)
                // The background is set before selectable so the highlight covers the whole row.
                // The padding comes after selectable, so the touch area includes the padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (current) Theme.secondary else Color.Transparent)
                        .selectable(selected = current, role = Role.Tab, onClick = { onPick(folder) })
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tile uses the folder's tint at 14% alpha behind the same tint at full
                    // strength, so every folder gets a matching pale tile.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .background(folder.tint().copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(folder.icon(), contentDescription = null, modifier = Modifier.size(18.dp), tint = folder.tint())
                    }
                    Spacer(Modifier.width(12.dp))
                    // The label takes weight 1f, which pushes the badge and the check to the end
                    // of the row.
                    Text(
                        folder.label,
                        modifier = Modifier.weight(1f),
                        style = manrope(15.5.sp, if (current) FontWeight.ExtraBold else FontWeight.SemiBold),
                        color = if (current) Theme.secondaryFg else Theme.foreground,
                    )
                    // Only Inbox carries a count, and only a positive one.
                    if (folder == Folder.Inbox && store.unread > 0) CountBadge(store.unread)
                    // The check and its spacer appear only on the current row; other rows end at
                    // the label or the badge.
                    if (current) {
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.primary)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The field edits store.query and the local query state together, so SearchItemContent saves the
 * same text as a recent search when a result is opened. A blank query shows the recent searches;
 * any other query lists store.list in the current folder.
 */
@Composable
fun SearchScreen(
    store: MailStore,
    padding: PaddingValues,
    onOpen: (MailSummary) -> Unit,
    onToast: (String) -> Unit,
) {
    // This is seeded once from store.query and keeps its value across recompositions. setQuery and
    // the LaunchedEffect below keep it equal to the store.
    val query = remember { mutableStateOf(store.query) }
    // Follows outside changes such as store.reset(), which blanks the query.
    LaunchedEffect(store.query) { if (query.value != store.query) query.value = store.query }
    // Every edit goes through here, so the store and the local state never differ for long. The
    // text field itself reads store.query, not this local state.
    val setQuery: (String) -> Unit = { query.value = it; store.query = it }
    // This scope belongs to the composition and is handed to the row drawer for any work it
    // starts.
    val scope = rememberCoroutineScope()

    // This column does not scroll. The results below are a LazyColumn, which scrolls by itself and
    // must not sit inside a verticalScroll parent.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .padding(padding)
            .statusBarsPadding(),
    ) {
        // No heading here: the tab bar already says "Search", and the field leads the screen.
        OutlinedTextField(
            value = store.query,
            onValueChange = setQuery,
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp),
            textStyle = manrope(15.sp).copy(color = Theme.foreground),
            placeholder = searchPlaceholder,
            leadingIcon = searchLeadingIcon,
            trailingIcon = if (store.query.isNotEmpty()) {
                { IconButton(onClick = { setQuery("") }, content = searchClearIcon) }
            } else {
                // With an empty query there is no trailing slot, so the clear button disappears.
                null
            },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(8.dp))
        // This tests isBlank, while the clear button tests isNotEmpty. A query of "  " therefore
        // shows recent searches and a clear button at the same time.
        if (store.query.isBlank()) {
            // Recent searches, newest first; a tap puts the term back in the field.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp).heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Recent searches",
                    modifier = Modifier.weight(1f),
                    style = manrope(13.sp, FontWeight.ExtraBold),
                    color = Theme.mutedFg,
                )
                // Clear is offered only when there is something to clear.
                if (AppPrefs.recentSearches.isNotEmpty()) {
                    TextButton(onClick = { AppPrefs.clearRecent() }, content = clearButtonLabel)
                }
            }
            // The empty message and the list below are exclusive, because forEach over an empty
            // list draws nothing.
            if (AppPrefs.recentSearches.isEmpty()) {
                Text(
                    "No recent searches",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    style = manrope(14.sp),
                    color = Theme.mutedFg,
                )
            }
            // The recent terms get their own scroll state, so a long history scrolls under the
            // fixed header row.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // A tap writes the term through setQuery. A non-blank term makes the query
                // non-blank, so the next composition swaps this history for results.
                AppPrefs.recentSearches.forEach { term ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { setQuery(term) }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.History, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.mutedFg)
                        Spacer(Modifier.width(12.dp))
                        // Long terms are cut to one line with an ellipsis, so every row keeps the
                        // same height.
                        Text(term, style = manrope(15.sp), color = Theme.foreground, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        } else {
            // The list is read once into a local, so the emptiness test, the item keys and the row
            // drawer all see the same list in this composition.
            val list = store.list
            // The message trims the query, so a query of "  invoice " reads No messages match
            // "invoice".
            if (list.isEmpty()) {
                Text(
                    "No messages match \"${store.query.trim()}\"",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
                    style = manrope(14.5.sp),
                    color = Theme.mutedFg,
                )
            } else {
                // One row drawer per list, rebuilt when the list or a callback changes.
                val content = remember(list, store, scope, onToast, query, onOpen) {
                    SearchItemContent(list, store, scope, onToast, query, onOpen)
                }
                // fillMaxSize lets the list take all the height left under the field.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Items are keyed by uid, so row state follows a message when the list changes
                    // order. Compose rejects duplicate keys, so uids must be unique within one
                    // list.
                    items(count = list.size, key = { list[it].uid }) { index -> content(this, index) }
                }
            }
        }
    }
}

/**
 * Settings sections from top to bottom: account, Appearance, Signature, Quiet hours, About and
 * the sign-out button. Each dialog is opened by a flag held here and closed before its action
 * runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    store: MailStore,
    padding: PaddingValues,
    onSignOut: () -> Unit,
    onAddAccount: () -> Unit,
    onAccounts: () -> Unit,
) {
    // The context is captured here because the picker callback below runs outside composition and
    // needs contentResolver.
    val context = LocalContext.current
    // Logo work runs in this composition scope, so leaving Settings cancels a pick that is still
    // being processed.
    val scope = rememberCoroutineScope()
    // Each dialog flag lives in this screen, so every dialog closes whenever Settings leaves the
    // composition.
    var editingSignature by remember { mutableStateOf(false) }
    // "Starts" or "Ends" while a time picker is open, blank otherwise.
    var editingTime by remember { mutableStateOf("") }
    var confirmSignOut by remember { mutableStateOf(false) }
    // Bumped after each saved logo so a replaced image is decoded again.
    var logoVersion by remember { mutableIntStateOf(0) }
    // The cache key includes logoVersion because saving a new logo can leave sigImage true, which
    // alone would not change the key. For example, with sigImage true the logo is decoded at
    // version 0, and a new save bumps the version to 1, which decodes it again.
    val logo = remember(AppPrefs.sigImage, logoVersion) {
        // decodeFile gives null for a missing or unreadable file, so the logo section simply shows
        // no image.
        if (AppPrefs.sigImage) BitmapFactory.decodeFile(MailSignature.logoFilePath())?.asImageBitmap() else null
    }
    // Reads and shrinks the picked image off the main thread; an unreadable image is ignored.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The launch returns at once; the callback does not wait for the image work.
        scope.launch {
            // The IO block yields the processed bytes, or null when reading fails or there is no
            // stream.
            val jpeg = withContext(Dispatchers.IO) {
                // runCatching turns any failure of openInputStream or readBytes into null. A null
                // stream from openInputStream also ends as null through the safe call.
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    ?.let { raw -> MailSignature.processImage(raw) }
            }
            // The bytes are saved before the version is bumped, so the decode that the new key
            // triggers reads the new file.
            jpeg?.let { MailSignature.saveImage(it); logoVersion++ }
        }
    }
    // session may be null, so each use below falls back to an empty string instead of crashing.
    val session = store.session

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .padding(padding)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // No screen heading: the tab bar already says "Settings".
        SettingsSection("Account") {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Avatar gets "" when no session exists; the name and email lines below are then
                // blank too.
                Avatar(session?.name ?: "", size = 48.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(session?.name ?: "", style = manrope(16.sp, FontWeight.ExtraBold), color = Theme.foreground)
                    Text(session?.email ?: "", style = manrope(13.sp), color = Theme.mutedFg)
                }
            }
            // Divider(16) matches the 16 dp padding of these rows, so the hairline starts where
            // their content starts.
            Divider(16)
            SettingsLinkRow(label = "Switch account", icon = Icons.Outlined.SwapHoriz, onClick = onAccounts)
            Divider(16)
            SettingsLinkRow(label = "Add account", icon = Icons.Outlined.PersonAdd, onClick = onAddAccount)
        }

        SettingsSection("Appearance") { appearanceSection() }

        SettingsSection("Signature") {
            // The whole row, not only the pencil, opens the editor dialog.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { editingSignature = true }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This tests isBlank, so a signature of only spaces or newlines still reads "No
                // signature".
                if (AppPrefs.signature.isBlank()) {
                    Text("No signature", modifier = Modifier.weight(1f), style = manrope(14.5.sp), color = Theme.mutedFg)
                } else {
                    Text(AppPrefs.signature, modifier = Modifier.weight(1f), style = manrope(14.5.sp), color = Theme.foreground)
                }
                Icon(Icons.Outlined.Edit, contentDescription = "Edit signature", modifier = Modifier.size(18.dp), tint = Theme.mutedFg)
            }
            Divider(16)
            // This label sits inside the card above the swatch grid, so the grid has no heading of
            // its own.
            Text(
                "Accent colour",
                modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
                style = manrope(14.5.sp, FontWeight.SemiBold),
                color = Theme.foreground,
            )
            // Four swatches per row, so all seven fit without scrolling.
            MailSignature.colors.chunked(4).forEach { chunk ->
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                    // Each entry is split into hex and label. Weight 1f gives every swatch an
                    // equal quarter of the row.
                    chunk.forEach { (hex, label) -> AccentChoice(hex, label, Modifier.weight(1f)) }
                    // Empty slots are filled with weighted spacers, so a short last row keeps the
                    // same swatch width as the full rows above. A chunk of three gets one spacer.
                    repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Spacer(Modifier.height(8.dp))
            Divider(16)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Logo", modifier = Modifier.weight(1f), style = manrope(14.5.sp, FontWeight.SemiBold), color = Theme.foreground)
                // Remove appears only while AppPrefs.sigImage is true. When that flag turns false,
                // the remembered logo is recomputed to null.
                if (AppPrefs.sigImage) TextButton(onClick = { MailSignature.clearImage() }, content = removeImageLabel)
                TextButton(onClick = { pickLogo.launch("image/*") }, content = chooseImageLabel)
            }
            // Nothing is drawn when there is no saved image or the decode failed.
            logo?.let {
                // ContentScale.Fit with a 220 dp width and a 64 dp height cap scales the logo down
                // to fit, keeping its aspect, and aligns it to the start edge.
                Image(
                    bitmap = it,
                    contentDescription = "Signature logo",
                    modifier = Modifier
                        .padding(start = 16.dp, bottom = 16.dp)
                        .heightIn(max = 64.dp)
                        .width(220.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart,
                )
            }
        }

        // The switch row names this card, so it has no heading of its own.
        SettingsSection(null) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Quiet hours", style = manrope(14.5.sp, FontWeight.SemiBold), color = Theme.foreground)
                    Text(
                        "New-mail notifications are held during these hours.",
                        style = manrope(12.5.sp),
                        color = Theme.mutedFg,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The switch passes only enabled, so the start and end times stay as they are.
                Switch(
                    checked = AppPrefs.quietHoursEnabled,
                    onCheckedChange = { AppPrefs.updateQuietHours(enabled = it) },
                )
            }
            Divider(16)
            // The row shows the saved start time as HH:MM. The tap stores the exact "Starts"
            // string that the time dialog compares against.
            SettingsLinkRow(label = "Starts", value = clockText(AppPrefs.quietStart), onClick = { editingTime = "Starts" })
            Divider(16)
            SettingsLinkRow(label = "Ends", value = clockText(AppPrefs.quietEnd), onClick = { editingTime = "Ends" })
        }

        SettingsSection("About") { aboutSection() }

        // The outer padding comes first, then the card, then clickable, then the inner padding.
        // Because settingsCard clips to its shape, the ripple stays inside the rounded card, and
        // the whole card is the touch target.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .settingsCard()
                .clickable { confirmSignOut = true }
                .padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.destructive)
            Spacer(Modifier.width(8.dp))
            Text("Sign out", style = manrope(15.sp, FontWeight.ExtraBold), color = Theme.destructive)
        }
        // The trailing 32 dp lets the sign-out card scroll clear of the screen's bottom edge.
        Spacer(Modifier.height(32.dp))
    }

    // The dialogs are composed after the column, outside its scroll. Each one shows only while its
    // flag is set.
    if (editingSignature) {
        // This state lives only while the dialog is open. It is seeded from the saved signature,
        // so Cancel drops the edits and reopening starts from the saved text.
        var text by remember { mutableStateOf(AppPrefs.signature) }
        // Save clears the flag first and then writes the text. Both dismiss paths only clear the
        // flag.
        AlertDialog(
            onDismissRequest = { editingSignature = false },
            confirmButton = {
                TextButton(onClick = { editingSignature = false; AppPrefs.updateSignature(text) }, content = saveButtonLabel)
            },
            dismissButton = { TextButton(onClick = { editingSignature = false }, content = saveCancelLabel) },
            title = { Text("Edit signature", style = manrope(18.sp, FontWeight.ExtraBold), color = Theme.foreground) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = manrope(14.sp).copy(color = Theme.foreground),
                    placeholder = signaturePlaceholder,
                    minLines = 3,
                )
            },
            containerColor = Theme.card,
        )
    }

    // A blank editingTime means no time dialog. Both Save and Cancel reset it to "".
    if (editingTime.isNotEmpty()) {
        // Only "Starts" selects the start time; any other non-blank value edits the end time.
        val start = editingTime == "Starts"
        val minutes = if (start) AppPrefs.quietStart else AppPrefs.quietEnd
        // Stored minutes become hour and minute, so 1320 opens at 22:00. The picker state is
        // created fresh each time the dialog opens.
        val state = rememberTimePickerState(initialHour = minutes / 60, initialMinute = minutes % 60, is24Hour = true)
        // Save computes hour × 60 + minute, so 07:30 becomes 450, and passes only the bound being
        // edited.
        AlertDialog(
            onDismissRequest = { editingTime = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        editingTime = ""
                        val picked = state.hour * 60 + state.minute
                        if (start) AppPrefs.updateQuietHours(start = picked) else AppPrefs.updateQuietHours(end = picked)
                    },
                    content = saveButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { editingTime = "" }, content = saveCancelLabel) },
            title = {
                Text(
                    if (start) "Quiet hours start" else "Quiet hours end",
                    style = manrope(18.sp, FontWeight.ExtraBold),
                    color = Theme.foreground,
                )
            },
            text = { TimePicker(state = state) },
            containerColor = Theme.card,
        )
    }

    // The flag is cleared before onSignOut runs, so the dialog is already gone when sign-out takes
    // effect.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = { confirmSignOut = false; onSignOut() }, content = signOutConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }, content = signOutCancelLabel) },
            title = { Text("Sign out?", style = manrope(18.sp, FontWeight.ExtraBold), color = Theme.foreground) },
            text = signOutMessage,
            containerColor = Theme.card,
        )
    }
}

/**
 * One tile of the appearance picker: the chosen option gets a primary border and the secondary
 * background, and a tap saves the option through AppPrefs.
 */
@Composable
internal fun AppearanceOption(option: Appearance, icon: ImageVector, modifier: Modifier = Modifier) {
    // Selection is worked out from the saved appearance on each composition, so exactly the tile
    // matching AppPrefs.appearance is marked.
    val selected = AppPrefs.appearance == option
    // One shape drives both the clip and the border, so the fill and the outline share the same
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // The clip comes before the background so the fill is rounded. The padding comes after
    // selectable, so the whole tile is the touch target.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) Theme.secondary else Theme.background)
            .border(if (selected) 1.5.dp else 0.7.dp, if (selected) Theme.primary else Theme.border, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = { AppPrefs.updateAppearance(option) })
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = if (selected) Theme.primary else Theme.mutedFg)
        Spacer(Modifier.height(6.dp))
        Text(
            option.label,
            style = manrope(13.5.sp, if (selected) FontWeight.ExtraBold else FontWeight.SemiBold),
            color = if (selected) Theme.secondaryFg else Theme.foreground,
        )
    }
}

/**
 * A 0.7 dp hairline inset by [inset] dp from the start, e.g. Divider(16) lines up with 16 dp row
 * padding.
 */
@Composable
internal fun Divider(inset: Int) {
    // The start padding is applied before height and background, so the first inset dp stay blank
    // and the hairline fills only the remaining width.
    Box(Modifier.fillMaxWidth().padding(start = inset.dp).height(0.7.dp).background(Theme.border))
}

// An unread count in a primary pill, for the folder list and the account sheet.
@Composable
internal fun CountBadge(count: Int) {
    // The count is shown as given, with no cap, so 1200 reads "1200". RoundedCornerShape(50) means
    // 50 percent corners, which gives the pill shape.
    Text(
        "$count",
        modifier = Modifier
            .background(Theme.primary, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        style = manrope(12.sp, FontWeight.ExtraBold),
        color = Theme.onPrimary,
    )
}

// Large screen heading of the Folders tab.
@Composable
private fun FoldersTitle(title: String) {
    // The 20 dp start padding lines the title up with the 16 dp card inset plus the rows' own
    // padding.
    Text(
        title,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 12.dp),
        style = manrope(26.sp, FontWeight.ExtraBold),
        color = Theme.foreground,
    )
}

// A small muted heading (none when title is null) above a rounded card holding the rows.
@Composable
private fun SettingsSection(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // A titled section gets a muted heading indented 28 dp, which is 12 dp inside the card's 16 dp
    // inset.
    if (title != null) {
        Text(
            title,
            modifier = Modifier.padding(start = 28.dp, top = 14.dp, bottom = 6.dp),
            style = manrope(13.sp, FontWeight.ExtraBold),
            color = Theme.mutedFg,
        )
    } else {
        // Without a title, a 20 dp spacer keeps the gap above the card close to that of a titled
        // section.
        Spacer(Modifier.height(20.dp))
    }
    // The caller's content runs in the card column's ColumnScope, so it can use weight and the
    // other column modifiers.
    Column(modifier = Modifier.padding(horizontal = 16.dp).settingsCard(), content = content)
}

// A tappable settings line: optional icon, label, optional value on the right and a chevron.
@Composable
private fun SettingsLinkRow(label: String, icon: ImageVector? = null, value: String? = null, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the label starts at the row's 16 dp padding.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.primary)
            Spacer(Modifier.width(12.dp))
        }
        // The label takes the free width, which pushes the value and the chevron to the end.
        Text(label, modifier = Modifier.weight(1f), style = manrope(14.5.sp, FontWeight.SemiBold), color = Theme.foreground)
        // A null value draws nothing; Starts and Ends pass their clock text here.
        if (value != null) Text(value, style = manrope(14.5.sp, FontWeight.Bold), color = Theme.mutedFg)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = Theme.mutedFg)
    }
}

/**
 * One accent swatch with its label under it; "" draws the foreground colour and stands for
 * Default. The selected swatch carries a check and a primary ring.
 */
@Composable
private fun AccentChoice(hex: String, label: String, modifier: Modifier) {
    // The empty string matches a sigColor of "", so the Default swatch is selected when no colour
    // is saved.
    val selected = AppPrefs.sigColor == hex
    // Any non-empty hex must be in a form that android.graphics.Color.parseColor accepts, such as
    // "#RRGGBB"; other strings make it throw.
    val swatch = if (hex.isEmpty()) Theme.foreground else Color(android.graphics.Color.parseColor(hex))
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = { AppPrefs.updateSigColor(hex) })
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 2 dp ring is drawn on the 30 dp box before the 4 dp padding. The fill is drawn after
        // it, so the swatch is a 22 dp circle with a 2 dp gap inside the ring.
        Box(
            modifier = Modifier
                .size(30.dp)
                .border(2.dp, if (selected) Theme.primary else Color.Transparent, CircleShape)
                .padding(4.dp)
                .background(swatch, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The check uses the card colour so it stands out on the swatch.
            if (selected) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = Theme.card)
        }
        Spacer(Modifier.height(4.dp))
        // The label stays muted until selected, then turns bold in the foreground colour.
        Text(
            label,
            style = manrope(12.sp, if (selected) FontWeight.ExtraBold else FontWeight.SemiBold),
            color = if (selected) Theme.foreground else Theme.mutedFg,
        )
    }
}

// The card look of the other screens: Theme.card fill with a 0.7 dp border on 16 dp corners.
private fun Modifier.settingsCard(): Modifier {
    // One shape is used for both the clip and the border, so the fill never shows past the rounded
    // outline.
    val shape = RoundedCornerShape(16.dp)
    // The order is fill width, then clip, then background, then border. Callers put their padding
    // before this call to inset the card, and clickable after it so ripples are clipped.
    return this.fillMaxWidth().clip(shape).background(Theme.card).border(0.7.dp, Theme.border, shape)
}

/**
 * Minutes since midnight as a 24-hour time, e.g. 1320 gives "22:00" and 420 gives "07:00".
 */
private fun clockText(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)
