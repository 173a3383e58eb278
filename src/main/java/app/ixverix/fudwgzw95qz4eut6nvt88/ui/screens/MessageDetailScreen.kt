/*
 * Shows one message from MailStore, reading store.current, store.session and store.folder on every
 * composition. The screen has a top action bar, a scrolling area with the header, the body and the
 * attachments, and a reply bar. The screen never changes the store itself. Each gesture is
 * reported upward as a MessageAction through onAction, and user-facing errors go out through
 * onToast. HTML bodies render in a WebView with scripts off, and links are sent to other apps.
 * Attachments are written to the cache directory off the main thread, then handed to another app
 * through a FileProvider URI.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.ReplyAll
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAction
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAttachment
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailFormat
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.Avatar
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun MessageDetailScreen(store: MailStore, onToast: (String) -> Unit, onAction: (MessageAction) -> Unit) {
    // Null while the message is not yet available; the early return below depends on this.
    val msg = store.current
    val session = store.session
    val folder = store.folder
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the index of the attachment currently being opened. While it is non-null, every
    // attachment row is disabled, so only one open runs at a time, and the matching row shows a
    // spinner.
    val openingState = remember { mutableStateOf<Int?>(null) }
    var openingIndex by openingState
    var moreOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }

    // System back returns to the list.
    BackHandler { onAction(MessageAction.Back) }

    // Until a message exists, only a centered spinner is drawn and the function returns. The back
    // handler above is registered before this return, so back still works while loading.
    if (msg == null) {
        Column(
            Modifier.fillMaxSize().background(Theme.background),
            Arrangement.Center,
            Alignment.CenterHorizontally,
        ) { CircularProgressIndicator(Modifier.size(24.dp), color = Theme.primary, strokeWidth = 2.dp) }
        return
    }

    // Every store-changing button goes through this helper: a long-press haptic, then an Update
    // carrying the action. The target folder is passed only for moves; other actions leave it
    // null.
    fun fire(action: MailAction, toFolder: Folder? = null) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onAction(MessageAction.Update(action, toFolder))
    }

    // openingIndex is set before the coroutine starts, so the spinner and the row lock appear at
    // once. downloadAttachment fetches the bytes, opens them and clears it, whether or not the
    // open succeeded. The scope comes from rememberCoroutineScope, so leaving the screen cancels a
    // pending download.
    fun openAttachment(a: MailAttachment) {
        openingIndex = a.index
        scope.launch { downloadAttachment(store, a, onToast, context, openingState) }
    }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        // Top action bar
        Row(
            Modifier
                .fillMaxWidth()
                .background(Theme.background)
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Theme.foreground) {
                onAction(MessageAction.Back)
            }
            Spacer(Modifier.weight(1f))
            // Archiving is hidden when the message already sits in Archive.
            if (folder != Folder.Archive) {
                ActionIcon(Icons.Outlined.Inventory2, "Archive", Theme.foreground) {
                    fire(MailAction.Move, Folder.Archive)
                }
            }
            // In Trash the icon and label become "Delete forever", but the same MailAction.Delete
            // is fired. What delete means there is left to whoever handles the action.
            ActionIcon(
                if (folder == Folder.Trash) Icons.Outlined.DeleteForever else Icons.Outlined.Delete,
                if (folder == Folder.Trash) "Delete forever" else "Delete",
                Theme.foreground,
            ) { fire(MailAction.Delete) }
            ActionIcon(Icons.Outlined.MarkEmailUnread, "Mark unread", Theme.foreground) {
                fire(MailAction.Unread)
            }
            // The action is chosen from the current star flag. The icon only flips once the
            // store's current message reflects the change.
            ActionIcon(
                if (msg.star) Icons.Filled.Star else Icons.Outlined.StarBorder,
                if (msg.star) "Unstar" else "Star",
                if (msg.star) Theme.star else Theme.foreground,
            ) { fire(if (msg.star) MailAction.Unstar else MailAction.Star) }
            Box {
                ActionIcon(Icons.Outlined.MoreVert, "More", Theme.foreground) { moreOpen = true }
                DropdownMenu(
                    expanded = moreOpen,
                    onDismissRequest = { moreOpen = false },
                    containerColor = Theme.elevated,
                ) {
                    // The menu depends on the folder. Spam offers "Not spam", a move to Inbox, and
                    // every other folder offers "Report spam". Each item closes the menu before
                    // firing.
                    if (folder == Folder.Spam) {
                        MenuItem("Not spam", Icons.Outlined.CheckCircle) {
                            moreOpen = false; fire(MailAction.Move, Folder.Inbox)
                        }
                    } else {
                        MenuItem("Report spam", Icons.Outlined.Report) {
                            moreOpen = false; fire(MailAction.Move, Folder.Spam)
                        }
                    }
                    // Trash and Archive also get a direct move back to Inbox. Spam already has one
                    // through "Not spam".
                    if (folder == Folder.Trash || folder == Folder.Archive) {
                        MenuItem("Move to Inbox", Icons.Outlined.MoveToInbox) {
                            moreOpen = false; fire(MailAction.Move, Folder.Inbox)
                        }
                    }
                }
            }
        }

        // Scrollable content — header and body move together
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SelectionContainer {
                Text(
                    msg.subject,
                    color = Theme.foreground,
                    lineHeight = 30.sp,
                    style = manrope(24.sp, FontWeight.ExtraBold),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                )
            }
            // A pill showing the label of the folder the message is being read from.
            Text(
                folder.label,
                color = Theme.secondaryFg,
                style = manrope(11.5.sp, FontWeight.ExtraBold),
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .background(Theme.secondary, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
            Spacer(Modifier.height(16.dp))

            // Sender card — whole row toggles recipient details
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { detailsOpen = !detailsOpen }
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the sender name is empty, both the avatar and the name line fall back to
                // the sender's email.
                Avatar(msg.fromName.ifEmpty { msg.fromEmail }, 46.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            msg.fromName.ifEmpty { msg.fromEmail },
                            color = Theme.foreground,
                            style = manrope(15.5.sp, FontWeight.ExtraBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Short date for the header; the details panel passes true for the longer
                        // form.
                        Text(
                            MailFormat.date(msg.date),
                            color = Theme.mutedFg,
                            style = manrope(12.sp),
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "to ${msg.to}",
                            color = Theme.mutedFg,
                            style = manrope(12.5.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            if (detailsOpen) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                            "Details",
                            tint = Theme.mutedFg,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }

            // The panel expands and collapses with the sender row's toggle and shows the full
            // addressing.
            AnimatedVisibility(visible = detailsOpen) {
                Column(
                    Modifier
                        .padding(horizontal = 20.dp, vertical = 6.dp)
                        .fillMaxWidth()
                        .background(Theme.card, RoundedCornerShape(14.dp))
                        .border(0.7.dp, Theme.border, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    DetailLine("From", "${msg.fromName} <${msg.fromEmail}>".trim())
                    DetailLine("To", msg.to)
                    // The Cc line is omitted entirely when there are no Cc recipients.
                    if (msg.cc.isNotEmpty()) DetailLine("Cc", msg.cc)
                    DetailLine("Date", MailFormat.date(msg.date, true))
                }
            }
            Spacer(Modifier.height(14.dp))

            // Body — render HTML, fall back to plain text
            val html = msg.html
            // An HTML body is drawn in a WebView on a white card, whatever the theme, so mail
            // styled for light backgrounds stays readable. Otherwise the plain text is shown as
            // selectable themed text.
            if (html != null) {
                Box(
                    Modifier
                        .padding(horizontal = 12.dp)
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(18.dp))
                        .border(0.7.dp, Theme.border, RoundedCornerShape(18.dp))
                        .padding(12.dp),
                ) { HtmlBody(html) }
            } else {
                SelectionContainer {
                    Text(
                        msg.text,
                        color = Theme.foreground,
                        style = manrope(15.sp),
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
            }

            if (msg.attachments.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                val n = msg.attachments.size
                // Plural suffix by count: 1 gives "1 ATTACHMENT", 3 gives "3 ATTACHMENTS".
                Text(
                    "$n ATTACHMENT" + if (n == 1) "" else "S",
                    color = Theme.mutedFg,
                    style = manrope(11.5.sp, FontWeight.ExtraBold),
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
                Spacer(Modifier.height(8.dp))
                // Each row shows an icon picked from the name and MIME type, the name on one line,
                // and a size label. Tapping a row writes the bytes out and opens them.
                msg.attachments.forEach { a ->
                    Row(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Theme.card)
                            .border(0.7.dp, Theme.border, RoundedCornerShape(16.dp))
                            .clickable(enabled = openingIndex == null) { openAttachment(a) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The tint colors both the icon and, at 14% alpha, the rounded square
                        // behind it.
                        val (vec, tint) = fileIcon(a.name, a.type)
                        Box(
                            Modifier
                                .size(42.dp)
                                .background(tint.copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center,
                        ) { Icon(vec, null, tint = tint, modifier = Modifier.size(22.dp)) }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                a.name,
                                color = Theme.foreground,
                                style = manrope(14.sp, FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                sizeLabel(a.size),
                                color = Theme.mutedFg,
                                style = manrope(12.sp),
                            )
                        }
                        // The spinner replaces the open icon only on the row whose index matches
                        // the open in progress.
                        if (openingIndex == a.index) {
                            CircularProgressIndicator(
                                Modifier.size(20.dp),
                                color = Theme.primary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(Icons.Outlined.Download, "Open", tint = Theme.primary)
                        }
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }

        // Sticky reply bar
        if (session?.viewOnly != true) {
            // The reply bar shows unless the session is marked view-only. A null session counts as
            // not view-only, so the bar appears.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Theme.card)
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Three equal-weight pills; only Reply uses the primary colors.
                PillButton(Icons.AutoMirrored.Outlined.Reply, "Reply", primary = true, modifier = Modifier.weight(1f)) {
                    onAction(MessageAction.Reply)
                }
                PillButton(Icons.AutoMirrored.Outlined.ReplyAll, "All", modifier = Modifier.weight(1f)) {
                    onAction(MessageAction.ReplyAll)
                }
                PillButton(Icons.AutoMirrored.Outlined.Forward, "Forward", modifier = Modifier.weight(1f)) {
                    onAction(MessageAction.Forward)
                }
            }
        }
    }
}

@Composable
private fun ActionIcon(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, label, tint = tint) }
}

@Composable
private fun PillButton(
    icon: ImageVector,
    label: String,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Theme.primary else Theme.secondary,
            contentColor = if (primary) Theme.onPrimary else Theme.secondaryFg,
        ),
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1, style = manrope(14.sp, FontWeight.ExtraBold))
    }
}

@Composable
private fun MenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(label, color = Theme.foreground, style = manrope(14.5.sp, FontWeight.SemiBold))
        },
        onClick = onClick,
        leadingIcon = { Icon(icon, null, tint = Theme.foreground) },
    )
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = Theme.mutedFg,
            style = manrope(12.5.sp, FontWeight.Bold),
            modifier = Modifier.width(48.dp),
        )
        SelectionContainer {
            Text(value, color = Theme.foreground, style = manrope(12.5.sp))
        }
    }
}

// Renders the email's HTML (news-letters, logos, styled layouts).
// Scripts stay off.
@Composable
private fun HtmlBody(html: String) {
    // factory builds and configures the WebView once. update wraps the fragment in a minimal
    // document: a device-width viewport, a sans-serif base font and word breaking. It also caps
    // images and tables at 100% width so wide mail does not scroll sideways. The base URL is null,
    // so relative links in the mail have no base.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = false
                // Together with the wide viewport, overview mode lets pages laid out for a wider
                // screen zoom out to fit the card.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                isVerticalScrollBarEnabled = false
                // Transparent, so the white rounded card drawn by the caller shows through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                webViewClient = object : WebViewClient() {
                    // Tapped links open outside the reader.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Returning true stops the WebView from navigating itself, even when no
                        // app can handle the URL. runCatching swallows the exception startActivity
                        // throws in that case.
                        runCatching {
                            // NEW_TASK lets the launch work even if this context is not an
                            // activity.
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        return true
                    }
                }
            }
        },
        update = {
            it.loadDataWithBaseURL(
                null,
                "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    "<style>body{font-family:sans-serif;font-size:14px;margin:0;word-break:break-word;" +
                    "color:#142643}img{max-width:100%;height:auto}table{max-width:100%}</style></head><body>" +
                    html + "</body></html>",
                "text/html",
                "utf-8",
                null,
            )
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

// Opens an attachment: bytes hit the app cache, then the system opens them
// in whatever matches the MIME type.
/** Returns an error message for the user, or null on success. */
internal suspend fun openFile(context: Context, name: String, type: String, data: ByteArray): String? {
    // Any failure is turned into one user-facing message and logged with its stack trace. This
    // covers the file write, the FileProvider URI lookup and a missing handler app.
    return try {
        val file = withContext(Dispatchers.IO) {
            // mkdirs is a no-op when the directory already exists.
            val dir = File(context.cacheDir, "attachments").apply { mkdirs() }
            // Replaces \ / : * ? " < > | with underscores, so the name cannot point outside the
            // attachments directory. For example, "a/b:c.pdf" becomes "a_b_c.pdf". A later
            // attachment with the same cleaned name overwrites the earlier file.
            val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            File(dir, safeName).apply { writeBytes(data) }
        }
        // The authority must match a FileProvider that the app registers and whose paths include
        // this cache subdirectory; otherwise this call throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // The read grant lets the receiving app open the content URI without broad file access.
        // The MIME type decides which apps are offered.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A chooser titled with the file name is always shown. The chooser intent gets its own
        // NEW_TASK flag because flags on the inner intent do not apply to launching the chooser.
        context.startActivity(
            Intent.createChooser(intent, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("Attachment", "open failed", e)
        "Couldn't open this attachment."
    }
}

/**
 * At 1 MiB and above, the size is shown in MB with one decimal: 1572864 bytes gives "1.5 MB".
 * Below that it is whole KB rounded down, with a floor of 1, so 5000 gives "4 KB" and 500 gives "1
 * KB". Locale.US keeps the decimal point a dot.
 */
private fun sizeLabel(bytes: Long): String =
    if (bytes >= 1024 * 1024) "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
    else "${maxOf(1L, bytes / 1024)} KB"

/**
 * The first matching branch wins. An image MIME type is checked first, then PDF by extension or
 * MIME type. Spreadsheets and archives match by extension only, compared in lowercase. Anything
 * else gets a generic document icon.
 */
private fun fileIcon(name: String, type: String): Pair<ImageVector, Color> {
    val lower = name.lowercase()
    return when {
        type.startsWith("image/") -> Icons.Outlined.Image to Color(0xFF0E9F6E)
        lower.endsWith(".pdf") || type == "application/pdf" -> Icons.Outlined.PictureAsPdf to Color(0xFFE0384C)
        lower.endsWith(".xls") || lower.endsWith(".xlsx") || lower.endsWith(".csv") ->
            Icons.Outlined.TableChart to Color(0xFF0E9F6E)
        lower.endsWith(".zip") || lower.endsWith(".rar") -> Icons.Outlined.FolderZip to Color(0xFFF59E0B)
        else -> Icons.Outlined.Description to Color(0xFF1366F2)
    }
}
