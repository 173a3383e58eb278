/*
 * Keeps a mailbox's state as Compose state and reaches a remote service through the client's
 * authenticated calls. Every remote step goes through call, which turns the reply map into Ok with
 * its data, or into Fail with a reason and an auth flag. load fills items for the current folder
 * and open sets current. act, quickAct, attachment and send then work on that state and keep the
 * unread counter in step. The password is shared with the client: unlock sets both, and an auth
 * failure clears both so the unlock screen shows the reason.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException

/** In-memory mailbox store. */
class MailStore(private val client: SupabaseClient) {

    /**
     * Summaries of the current folder as last loaded; list derives the visible view from them, and
     * open, act and quickAct patch entries by uid.
     */
    val items = mutableStateListOf<MailSummary>()
    var folder by mutableStateOf(Folder.Inbox)
    var filter by mutableStateOf(ListFilter.All)
    var query by mutableStateOf("")
    var session by mutableStateOf<MailSession?>(null)
    var current by mutableStateOf<MailFull?>(null)
    /**
     * Uid of the message open is fetching, or null when no fetch is running.
     */
    var opening by mutableStateOf<Long?>(null)
    var loading by mutableStateOf(false)
    var listError by mutableStateOf("")
    /**
     * Inbox unread count, taken from the server's counts on load and then adjusted locally by
     * open, act and quickAct.
     */
    var unread by mutableIntStateOf(0)

    /**
     * Session mailbox password, seeded from the one the client keeps until
     * the user logs out.
     */
    var password by mutableStateOf(client.mailboxPassword ?: "")
    var unlockError by mutableStateOf("")

    /**
     * Applies the filter, then a case-insensitive substring search over sender, recipients,
     * subject and preview joined by spaces; a blank query matches everything. Example: query " bob
     * " is trimmed to "bob" and matches fromName "Bobby".
     */
    val list: List<MailSummary>
        get() = items.filter { m ->
            val pass = when (filter) {
                ListFilter.All -> true
                ListFilter.Unread -> m.unread
                ListFilter.Starred -> m.star
            }
            val q = m.fromName + " " + m.fromEmail + " " + m.to + " " + m.subject + " " + m.preview
            val qOk = query.isBlank() || q.contains(query.trim(), ignoreCase = true)
            pass && qOk
        }

    /**
     * A reply that isn't a map, or any exception but cancellation, becomes the generic Fail;
     * otherwise ok chooses between Ok with data and Fail with the reason (generic text if empty)
     * plus the auth flag.
     */
    private suspend fun call(fn: String, body: Map<String, Any?>): MailResult<Any?> {
        return try {
            val json = client.authedCall(fn, body) as? Map<String, Any?>
                ?: return MailResult.Fail(MailAccess.UNAVAILABLE)
            if (json.bool("ok")) MailResult.Ok(json["data"])
            else MailResult.Fail(json.str("reason").ifEmpty { MailAccess.UNAVAILABLE },
                auth = json.bool("auth"))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("MailStore", "call $fn failed", e)
            MailResult.Fail(MailAccess.UNAVAILABLE)
        }
    }

    /**
     * Sets the password in the client as well as here and clears the last unlock error.
     */
    fun unlock(pw: String) {
        unlockError = ""
        client.mailboxPassword = pw
        password = pw
    }

    // Forgets the stored password so the unlock screen shows the reason.
    private fun lockOut(reason: String) {
        client.mailboxPassword = null
        password = ""
        unlockError = reason
    }

    suspend fun load(quiet: Boolean = false) {
        // Does nothing without a session or password, or when the session is view-only.
        if (session == null || password.isEmpty() || session!!.viewOnly) return
        // The folder is captured before the await, so a reply for a folder the user has since left
        // is dropped at the check below and doesn't overwrite the list.
        val target = folder
        if (!quiet) loading = true
        val result = call(
            Backend.Fn.LIST_MAIL,
            mapOf("password" to password, "folder" to target.label, "limit" to 50)
        )
        loading = false
        if (target != folder) return
        when (result) {
            is MailResult.Fail -> {
                // Auth failures always lock out; other failures reach listError only when not
                // quiet, so background refreshes stay silent.
                if (result.auth) {
                    lockOut(result.reason)
                } else if (!quiet) {
                    listError = result.reason
                }
            }
            is MailResult.Ok -> {
                listError = ""
                val json = result.data as? Map<String, Any?>
                val emails = (json?.get("items") as? List<*>) ?: emptyList<Any>()
                val summaries = emails.mapNotNull { (it as? Map<String, Any?>)?.let { e -> MailSummary.from(e, target) } }
                items.clear(); items.addAll(summaries)
                // Only the Inbox count is read; when it is absent, the old count stays.
                val counts = (json?.get("counts") as? Map<String, Any?>)?.get("Inbox") as? Number
                if (counts != null) unread = counts.toInt()
                // Fresh mail is unread summaries whose uid no earlier load has seen. The first
                // successful load only fills seenUids because seenReady is still false. Example: a
                // first load sees uids 1 and 2, then a quiet reload with unread uid 3 calls
                // onNewMail with [3].
                val fresh = summaries.filter { it.unread && !seenUids.contains(it.uid) }
                seenUids.addAll(summaries.map { it.uid })
                if (seenReady && quiet && fresh.isNotEmpty()) onNewMail?.invoke(fresh)
                seenReady = true
            }
        }
    }

    /**
     * Receives fresh unread mail found by quiet reloads; null means nobody is notified.
     */
    var onNewMail: ((List<MailSummary>) -> Unit)? = null
    private val seenUids = HashSet<Long>()
    private var seenReady = false

    /** Fetch full message and mark it read locally; returns error text or null. */
    suspend fun open(m: MailSummary): String? {
        // Set so the UI can mark the loading row, and cleared whether the call succeeds or fails.
        opening = m.uid
        // The folder is captured before the await, as in load, so the message keeps the folder it
        // was opened from when the user switches folder meanwhile.
        val target = folder
        val result = call(
            Backend.Fn.GET_MAIL,
            mapOf("password" to password, "folder" to target.label, "uid" to m.uid)
        )
        opening = null
        if (result is MailResult.Fail) return result.reason
        // A reply without a data map gives the generic error and leaves current unchanged.
        val full = MailFull.from((result as MailResult.Ok).data as? Map<String, Any?> ?: return MailAccess.UNAVAILABLE, target)
        current = full
        // Only a message that was unread changes state: its summary is patched, and the counter
        // drops by one, floored at zero, only in Inbox or Starred.
        if (m.unread) {
            replace(m.uid) { it.copy(unread = false) }
            if (target == Folder.Inbox || target == Folder.Starred) unread = maxOf(0, unread - 1)
        }
        return null
    }

    /**
     * Replaces the summary having this uid with f's result; a uid not in items is ignored.
     */
    private fun replace(uid: Long, f: (MailSummary) -> MailSummary) {
        val i = items.indexOfFirst { it.uid == uid }
        if (i >= 0) items[i] = f(items[i])
    }

    /**
     * Acts on the open message and returns success plus optional flash text; with nothing open it
     * returns false and null without calling the server.
     */
    suspend fun act(action: MailAction, to: Folder? = null): Pair<Boolean, String?> {
        val e = current ?: return false to null
        val body = mutableMapOf<String, Any?>(
            "password" to password, "folder" to e.folder.label,
            "uid" to e.uid, "action" to action.wire
        )
        if (to != null) body["to"] = to.label
        val result = call(Backend.Fn.UPDATE_MAIL, body)
        if (result is MailResult.Fail) return false to result.reason
        // Local state changes only after the server agrees, unlike quickAct.
        when (action) {
            MailAction.Star, MailAction.Unstar -> {
                val on = action == MailAction.Star
                current = e.copy(star = on); replace(e.uid) { it.copy(star = on) }
                return true to null
            }
            MailAction.Unread -> {
                // Closes the message and adds one to the counter in the folders where open lowers it.
                replace(e.uid) { it.copy(unread = true) }; current = null
                if (e.folder == Folder.Inbox || e.folder == Folder.Starred) unread += 1
                return true to "Marked as unread"
            }
            else -> {
                // The remaining actions drop the message from the list and close it.
                items.removeAll { it.uid == e.uid }; current = null
                return true to when {
                    // Delete inside Trash is reported as permanent; elsewhere it is reported as a
                    // move to Trash.
                    action == MailAction.Delete -> if (folder == Folder.Trash) "Deleted forever" else "Moved to Trash"
                    else -> "Moved to ${to?.label}"
                }
            }
        }
    }

    // Optimistic: patch the list first, act after, revert on failure.
    // Returns the failure reason, a flash message on success, or null.
    suspend fun quickAct(m: MailSummary, action: MailAction, to: Folder? = null): String? {
        // A summary that is no longer in items gives null, and no server call is made.
        val index = items.indexOfFirst { it.uid == m.uid }
        if (index < 0) return null
        val old = items[index]
        // Deletes and moves always leave the list, and unstarring does too while Starred is shown,
        // because the item no longer belongs there.
        val removeFromList =
            action == MailAction.Delete || action == MailAction.Move ||
                (folder == Folder.Starred && action == MailAction.Unstar)
        if (removeFromList) {
            items.removeAt(index)
        } else when (action) {
            MailAction.Star, MailAction.Unstar -> items[index] = old.copy(star = action == MailAction.Star)
            MailAction.Read, MailAction.Unread -> items[index] = old.copy(unread = action == MailAction.Unread)
            else -> {}
        }
        val body = mutableMapOf<String, Any?>(
            "password" to password, "folder" to folder.label,
            "uid" to m.uid, "action" to action.wire
        )
        if (to != null) body["to"] = to.label
        val result = call(Backend.Fn.UPDATE_MAIL, body)
        if (result is MailResult.Fail) {
            // On rollback an in-place edit is restored at the item's current position. A removed
            // item goes back at its old index, clamped to the list size. Example: an item removed
            // at 7 while the list now holds 5 returns at 5.
            if (!removeFromList) items.indexOfFirst { it.uid == m.uid }.let { if (it >= 0) items[it] = old }
            else items.add(minOf(index, items.size), old)
            return result.reason
        }
        // Unread-counter bookkeeping.
        if (folder == Folder.Inbox && old.unread && (removeFromList || action == MailAction.Read)) {
            unread = maxOf(0, unread - 1)
        }
        if (folder == Folder.Inbox && action == MailAction.Unread && !old.unread) unread += 1
        // Star and unstar give null, so no flash text appears.
        return when (action) {
            MailAction.Read -> "Marked as read"
            MailAction.Unread -> "Marked as unread"
            MailAction.Delete -> if (folder == Folder.Trash) "Deleted forever" else "Moved to Trash"
            MailAction.Move -> "Moved to ${to?.label}"
            else -> null
        }
    }

    /** Downloads attachment [index] of the open message as name, type and bytes. */
    suspend fun attachment(index: Int): MailResult<Triple<String, String, ByteArray>> {
        // Needs an open message; the download is addressed by that message's uid, its folder and
        // the given index.
        val e = current ?: return MailResult.Fail("No message")
        val result = call(
            Backend.Fn.GET_ATTACHMENT,
            mapOf("password" to password, "folder" to e.folder.label, "uid" to e.uid, "index" to index)
        )
        if (result is MailResult.Fail) return result
        val json = (result as MailResult.Ok).data as? Map<String, Any?> ?: return MailResult.Fail(MailAccess.UNAVAILABLE)
        // The base64 field is decoded with Android's default flags, and a missing name or type
        // falls back to a default.
        val bytes = Base64.decode(json.str("base64"), Base64.DEFAULT)
        return MailResult.Ok(Triple(json.str("name").ifEmpty { "attachment" },
            json.str("type").ifEmpty { "application/octet-stream" }, bytes))
    }

    /** Returns error text or null on success. */
    suspend fun send(draft: Draft): String? {
        // Limits are checked before anything is uploaded: at least one To address, at most 5
        // files, each at most 8,388,608 bytes and together at most 10,485,760. Example: two 6 MB
        // files pass the per-file check but fail the total.
        val toL = MailFormat.splitAddr(draft.to)
        val ccL = MailFormat.splitAddr(draft.cc)
        if (toL.isEmpty()) return "Add at least one recipient."
        if (draft.attachments.size > 5) return "You can attach up to 5 files."
        if (draft.attachments.any { it.size > 8_388_608L })
            return "One of the attachments is too large (max 8 MB per file)."
        if (draft.attachments.sumOf { it.size } > 10_485_760L)
            return "Attachments are too large (10 MB in total)."
        val extra = mutableMapOf<String, Any?>(
            "to" to toL, "cc" to ccL, "subject" to draft.subject.ifBlank { "(no subject)" },
            "body" to draft.body, "password" to password,
            "inReplyTo" to draft.inReplyTo
        )
        if (draft.attachments.isNotEmpty()) {
            extra["attachments"] = draft.attachments.map {
                mapOf<String, Any?>("name" to it.name, "mimeType" to it.mime, "base64" to it.base64)
            }
        }
        // When MailSignature yields HTML, it is sent with the plain body, plus the signature image
        // as a JPEG part if there is one.
        MailSignature.buildHtml(draft.body)?.let { (html, image) ->
            extra["html"] = html
            if (image != null) extra["signatureImage"] = mapOf(
                "mimeType" to "image/jpeg", "base64" to image)
        }
        val result = call(Backend.Fn.SEND_MAIL, extra)
        if (result is MailResult.Fail) {
            // Any failure whose reason mentions password locks out, whatever the auth flag says.
            if (result.reason.contains("password", true)) lockOut(result.reason)
            return result.reason
        }
        // Refreshes quietly only while Sent is shown, so the new message appears there.
        if (folder == Folder.Sent) load(quiet = true)
        return null
    }

    /**
     * Replies to the sender; for reply-all, cc holds the original To and Cc minus the user's own
     * address. Example: to "a, me", cc "b" and self "me" give cc "a, b".
     */
    fun replyDraft(all: Boolean): Draft? {
        val e = current ?: return null
        val self = session?.email
        val cc = if (all) (listOf(e.to, e.cc).joinToString(", ").split(Regex(",\\s*"))
            .filter { it.isNotBlank() && !it.equals(self, true) }.joinToString(", ")) else ""
        // "Re:" isn't doubled when the subject already starts with it in any letter case.
        val subject = if (e.subject.startsWith("re:", true)) e.subject else "Re: ${e.subject}"
        return Draft(
            to = e.fromEmail, cc = cc, subject = subject,
            body = MailFormat.quote(e), inReplyTo = e.messageId
        )
    }

    fun forwardDraft(): Draft? {
        val e = current ?: return null
        // Matches "Fw:" or "Fwd:" at the start, ignoring case.
        val subject = if (Regex("^fwd?:", RegexOption.IGNORE_CASE).containsMatchIn(e.subject)) e.subject
        else "Fwd: ${e.subject}"
        // Leaves the recipients empty; blank lines for the user's text come first, then a header
        // block and the original plain text.
        return Draft(subject = subject, body = buildString {
            append("\n\n\n---------- Forwarded message ----------\n")
            append("From: ${e.fromName} <${e.fromEmail}>\n")
            append("Date: ${MailFormat.date(e.date)}\n")
            append("Subject: ${e.subject}\n")
            append("To: ${e.to}\n\n")
            append(e.text)
        })
    }

    /**
     * Clears user-facing state for logout; the client's stored password and the new-mail tracking
     * are left as they are.
     */
    fun reset() {
        items.clear(); current = null; folder = Folder.Inbox; filter = ListFilter.All
        query = ""; session = null; listError = ""; unread = 0
        password = ""; unlockError = ""
    }
}
