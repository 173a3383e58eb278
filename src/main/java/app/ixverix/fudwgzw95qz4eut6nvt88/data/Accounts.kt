/*
 * Keeps the device's accounts, the active slot and per-slot unread counts in Compose snapshot
 * state, so UI that reads them recomposes on change. The list and active slot are mirrored as JSON
 * into the "boit_prefs" SharedPreferences; unread counts stay in memory only. init must run first,
 * because save writes nothing while sp is null. An add flow calls beginAdd, then either register
 * for the new slot or cancelAdd.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession.Role
import org.json.JSONArray
import org.json.JSONObject

/**
 * The set of accounts signed in on this device, persisted to SharedPreferences. One account is
 * "active" at a time.
 */
object Accounts {
    private var sp: SharedPreferences? = null
    /** Slot that was active before an add began; restored when the add is cancelled. */
    private var returnTo: String? = null
    val list: SnapshotStateList<Account> = mutableStateListOf()
    var active by mutableStateOf(""); private set
    /** Per-account unread count, keyed by slot. */
    val unread: SnapshotStateMap<String, Int> = mutableStateMapOf()

    fun init(context: Context) {
        // Later calls return early, so a second init cannot reload over the in-memory list.
        if (sp != null) return
        val s = context.getSharedPreferences("boit_prefs", Context.MODE_PRIVATE)
        sp = s
        list.clear()
        // If the stored array is malformed, entries parsed before the failure are kept and the
        // rest are silently dropped.
        runCatching {
            val arr = JSONArray(s.getString("accounts", "[]"))
            repeat(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // Any role other than "admin", including a missing one, loads as MAILBOX.
                val r = if (o.optString("role") == "admin") Role.ADMIN else Role.MAILBOX
                list.add(Account(o.getString("slot"), o.getString("email"), r))
            }
        }
        // The saved active slot is not checked against the list, so it can name an unregistered
        // slot.
        active = s.getString("active_slot", "") ?: ""
    }

    fun find(slot: String) = list.find { it.slot == slot }
    fun isRegistered(slot: String) = list.any { it.slot == slot }
    val multiple get() = list.size > 1

    fun register(slot: String, email: String, role: Role) {
        val i = list.indexOfFirst { it.slot == slot }
        // Emails are stored lowercased. Re-registering an existing slot replaces its entry in
        // place and keeps its position.
        val a = Account(slot, email.lowercase(), role)
        if (i >= 0) list[i] = a else list.add(a)
        // Completing registration ends any pending add, so a later cancelAdd falls back to the
        // first account.
        returnTo = null
        save()
    }

    fun remove(slot: String) {
        // The active slot is left unchanged even when it is the one removed.
        list.removeAll { it.slot == slot }
        unread.remove(slot)
        save()
    }

    fun switchTo(slot: String) { returnTo = null; active = slot; save() }

    /** Switch to a fresh, empty slot for a new account, remembering the current one to return to. */
    fun beginAdd() {
        val previous = active
        // The new slot is "a" followed by the current time in milliseconds written in base 36.
        switchTo("a" + System.currentTimeMillis().toString(36))
        // Set after switchTo, because switchTo clears returnTo.
        returnTo = previous
    }

    /** Whether backing out of the pending add can restore an already-working account. */
    fun canCancelAdd(slot: String): Boolean = !isRegistered(slot) && list.isNotEmpty()

    /** Abort adding an account and switch back to the account selected before Add, or the first one. */
    fun cancelAdd() {
        // Prefers the remembered slot if it is still registered, otherwise the first account. With
        // an empty list it returns without switching.
        val target = returnTo?.takeIf { isRegistered(it) } ?: list.firstOrNull()?.slot ?: return
        switchTo(target)
    }

    private fun save() {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("slot", it.slot).put("email", it.email)
                    .put("role", if (it.role == Role.ADMIN) "admin" else "mailbox")
            )
        }
        // apply commits asynchronously. Without a prior init, sp is null and nothing is written.
        sp?.edit()?.putString("accounts", arr.toString())?.putString("active_slot", active)?.apply()
    }
}
