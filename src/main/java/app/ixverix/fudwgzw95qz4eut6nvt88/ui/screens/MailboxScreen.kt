/*
 * Draws the mail list of the current folder and the pieces around it: a header with the folder
 * title, unread count, search button and account avatar; filter chips; the list itself, where each
 * row can be swiped to archive or delete; and a toast that fades in above the list. It also holds
 * the unlock screen shown when the mailbox password is missing. Screens only read MailStore here;
 * every change goes through quick, which calls store.quickAct and toasts what it returns.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.ListFilter
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAction
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailFormat
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSummary
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.Avatar
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.icon
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.tint
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Mail tab. Loading is started by the caller; this screen only shows the store's state and
 * offers "Try again" after a failed load. Rows act through [quick], so a swipe or star gives a
 * haptic tick and any returned text goes to [onToast].
 */
@Composable
fun MailboxScreen(
    store: MailStore,
    onOpen: (MailSummary) -> Unit,
    onSearch: () -> Unit,
    onToast: (String) -> Unit,
    padding: PaddingValues,
    onAccounts: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val folder = store.folder
    // The active account's name feeds the avatar; before Accounts knows the slot, the session's
    // name stands in.
    val accountName = Accounts.find(Accounts.active)?.name ?: store.session?.name ?: ""

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .padding(padding),
    ) {
        // Header: folder title and unread count, then search and the account avatar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 20.dp, end = 12.dp, top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    folder.label,
                    color = Theme.foreground,
                    style = manrope(28.sp, FontWeight.ExtraBold),
                )
                // The count is the server's Inbox count, so it is shown only in Inbox.
                if (folder == Folder.Inbox && store.unread > 0) {
                    Text(
                        "${store.unread} unread",
                        color = Theme.mutedFg,
                        style = manrope(13.sp, FontWeight.SemiBold),
                    )
                }
            }
            IconButton(onClick = onSearch, content = mailboxSearchIcon)
            Spacer(Modifier.width(4.dp))
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onAccounts)
                    .semantics { contentDescription = "Accounts" },
            ) { Avatar(accountName, 38.dp) }
        }

        // Filter chips: All, Unread, Starred. The store derives its list from the chosen one.
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ListFilter.entries.forEach { filter ->
                val selected = store.filter == filter
                FilterChip(
                    selected = selected,
                    onClick = { store.filter = filter },
                    label = { Text(filter.label, style = manrope(13.5.sp, FontWeight.Bold)) },
                    shape = RoundedCornerShape(50),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Theme.card,
                        labelColor = Theme.foreground,
                        selectedContainerColor = Theme.primary,
                        selectedLabelColor = Theme.onPrimary,
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selected,
                        borderColor = Theme.border,
                        selectedBorderColor = Theme.primary,
                    ),
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Read once, so the count and the keys below come from the same filtered list.
            val list = store.list
            when {
                // A spinner only on the first load; a reload keeps the old rows on screen.
                store.loading && list.isEmpty() -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Theme.primary,
                )
                store.listError.isNotEmpty() -> Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        store.listError,
                        color = Theme.foreground,
                        style = manrope(15.sp, FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = { scope.launch { loadMailStore(store) } },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Theme.primary,
                            contentColor = Theme.onPrimary,
                        ),
                    ) { Text("Try again", style = manrope(14.sp, FontWeight.ExtraBold)) }
                }
                list.isEmpty() -> Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "No messages",
                        color = Theme.foreground,
                        style = manrope(17.sp, FontWeight.ExtraBold),
                    )
                    Spacer(Modifier.height(4.dp))
                    // With a filter on, the folder may still hold mail that the filter hides.
                    Text(
                        if (store.filter == ListFilter.All) "New mail in ${folder.label} shows up here."
                        else "Nothing in ${folder.label} matches this filter.",
                        color = Theme.mutedFg,
                        style = manrope(13.5.sp),
                        textAlign = TextAlign.Center,
                    )
                }
                // The bottom padding keeps the last row clear of the Compose button.
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp),
                ) {
                    items(count = list.size, key = { list[it].uid }) { i ->
                        mailboxListItem(i, list, store, haptics, scope, onToast, onOpen)
                    }
                }
            }
        }
    }
}

/**
 * Asks for the mailbox password when the store has none or the server refused it. [error] is the
 * store's unlock error, shown under the field; the button stays disabled while the field is empty.
 */
@Composable
fun UnlockScreen(email: String, error: String, onUnlock: (String) -> Unit, onSignOut: () -> Unit) {
    var pw by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(Theme.secondary, CircleShape),
            contentAlignment = Alignment.Center,
            content = { mailboxLockIcon() },
        )
        Text(
            "Unlock your mailbox",
            color = Theme.foreground,
            style = manrope(23.sp, FontWeight.ExtraBold),
        )
        Text(
            email,
            color = Theme.foreground,
            style = manrope(15.sp, FontWeight.SemiBold),
        )
        Text(
            "Enter your mailbox password to read and send mail on this device.",
            color = Theme.mutedFg,
            style = manrope(13.5.sp),
            textAlign = TextAlign.Center,
        )
        // Done on the keyboard unlocks too, but never with an empty password.
        PasswordField(pw, { pw = it }, show, { show = !show }, { if (pw.isNotEmpty()) onUnlock(pw) })
        // Same banner as the sign-in screen.
        AnimatedVisibility(visible = error.isNotEmpty()) {
            Text(
                error,
                color = Theme.destructive,
                style = manrope(13.sp, FontWeight.SemiBold),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Theme.destructive.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
            )
        }
        Button(
            onClick = { onUnlock(pw) },
            enabled = pw.isNotEmpty(),
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Theme.primary,
                contentColor = Theme.onPrimary,
                disabledContainerColor = Theme.primary.copy(alpha = 0.4f),
                disabledContentColor = Theme.onPrimary,
            ),
            content = mailboxOpenLabel,
        )
        TextButton(onClick = onSignOut) {
            Text("Sign out", color = Theme.mutedFg, style = manrope(14.sp, FontWeight.Bold))
        }
    }
}

/**
 * One list row. In Sent and Drafts the row names the recipient, elsewhere the sender (or the
 * sender's address when the name is empty). Unread rows get bold text and a dot; [dimmed] fades
 * the row while it is being opened.
 */
@Composable
fun MessageRow(
    message: MailSummary,
    folder: Folder,
    dimmed: Boolean,
    onToggleStar: () -> Unit,
    onClick: () -> Unit,
) {
    val name = if (folder == Folder.Sent || folder == Folder.Drafts) message.to.ifEmpty { "No recipient" }
    else message.fromName.ifEmpty { message.fromEmail }
    val unread = message.unread

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Theme.background)
            .clickable(onClick = onClick)
            .alpha(if (dimmed) 0.5f else 1f)
            .padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(name)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (unread) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(Theme.unreadDot, CircleShape),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    name,
                    color = Theme.foreground,
                    style = manrope(15.sp, if (unread) FontWeight.ExtraBold else FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    MailFormat.date(message.date),
                    color = if (unread) Theme.primary else Theme.mutedFg,
                    style = manrope(12.sp, if (unread) FontWeight.Bold else FontWeight.Medium),
                )
            }
            Text(
                message.subject,
                color = Theme.foreground,
                style = manrope(14.sp, if (unread) FontWeight.Bold else FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    message.preview,
                    color = Theme.mutedFg,
                    style = manrope(13.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (message.hasFiles) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.Outlined.AttachFile,
                        "Attachment",
                        tint = Theme.mutedFg,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(16.dp),
                    )
                }
            }
        }
        IconButton(onClick = onToggleStar) {
            if (message.star) Icon(Icons.Filled.Star, "Unstar", tint = Theme.star)
            else Icon(Icons.Outlined.StarBorder, "Star", tint = Theme.mutedFg)
        }
    }
}

/**
 * Wraps a row in a swipe: end to start archives, start to end deletes ("Delete forever" in Trash).
 * Both callbacks fire once the swipe passes the threshold, and the state refuses the move, so the
 * row springs back and the store removes the message itself. Archive is off inside Archive.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeRow(
    folder: Folder,
    onEndToStart: () -> Unit,
    onStartToEnd: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The state is remembered once, so it reads the latest callbacks through these.
    val endToStart by rememberUpdatedState(onEndToStart)
    val startToEnd by rememberUpdatedState(onStartToEnd)
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            when (v) {
                SwipeToDismissBoxValue.EndToStart -> {
                    endToStart(); false
                }
                SwipeToDismissBoxValue.StartToEnd -> {
                    startToEnd(); false
                }
                else -> false
            }
        },
    )
    SwipeToDismissBox(
        state = state,
        modifier = modifier,
        enableDismissFromStartToEnd = true,
        enableDismissFromEndToStart = folder != Folder.Archive,
        backgroundContent = {
            // Drawn only while swiping, so the labels don't sit hidden under every row.
            val direction = state.dismissDirection
            if (direction != SwipeToDismissBoxValue.Settled) {
                val archive = direction == SwipeToDismissBoxValue.EndToStart
                val target = if (archive) Folder.Archive else Folder.Trash
                val label = when {
                    archive -> "Archive"
                    folder == Folder.Trash -> "Delete forever"
                    else -> "Delete"
                }
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(target.tint())
                        .padding(horizontal = 24.dp),
                    horizontalArrangement = if (archive) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(target.icon(), null, tint = Color.White)
                    Spacer(Modifier.width(8.dp))
                    Text(label, color = Color.White, style = manrope(14.sp, FontWeight.ExtraBold))
                }
            }
        },
        content = { content() },
    )
}

/**
 * Runs a list action with a haptic tick. The store updates its list at once, and any text
 * quickAct returns (a confirmation or an error) goes to [onToast].
 */
internal fun quick(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    store: MailStore,
    onToast: (String) -> Unit,
    summary: MailSummary,
    action: MailAction,
    to: Folder? = null,
) {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    scope.launch { store.quickAct(summary, action, to)?.let(onToast) }
}

/**
 * A pill at the bottom that shows [message] for 2.5 s and then calls [onDismiss]. A new message
 * restarts the wait. [bottom] lifts the pill above the bottom bar or FAB.
 */
@Composable
fun ToastOverlay(message: String?, onDismiss: () -> Unit, bottom: Dp) {
    // Keeps the last text on screen while the pill animates out after message turns null. It is
    // written before it is read below, in the same composition.
    var last by remember { mutableStateOf("") }
    if (message != null && message != last) last = message

    LaunchedEffect(message) {
        if (message != null) {
            delay(2_500)
            onDismiss()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 2 }),
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = bottom),
        ) {
            Text(
                last,
                color = Theme.background,
                style = manrope(14.sp, FontWeight.Bold),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .background(Theme.foreground, RoundedCornerShape(50))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            )
        }
    }
}
