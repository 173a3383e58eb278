/*
 * Keeps user preferences as Compose snapshot state and mirrors each change into a private
 * SharedPreferences file. init must run first: it opens the store once and loads every field.
 * After that, the update functions write to memory and disk together; before it, they only change
 * the in-memory values. quietHoursActiveNow checks the saved window against the device clock, and
 * recent searches are a capped list stored as one newline-joined string.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.Calendar

/** Locally-persisted user preferences: appearance, signature, quiet hours, saved recent searches. */
object AppPrefs {
    private var sp: SharedPreferences? = null

    var appearance by mutableStateOf(Appearance.System); private set
    var signature by mutableStateOf(""); private set
    var sigColor by mutableStateOf(""); private set
    var sigImage by mutableStateOf(false); private set

    // Quiet hours — minutes since midnight.
    var quietHoursEnabled by mutableStateOf(false); private set
    var quietStart by mutableStateOf(22 * 60); private set
    var quietEnd by mutableStateOf(7 * 60); private set

    val recentSearches: SnapshotStateList<String> = mutableStateListOf<String>()

    fun init(context: Context) {
        // Repeat calls are ignored, so values changed since the first load are never overwritten
        // from disk.
        if (sp != null) return
        sp = context.getSharedPreferences("boit_prefs", Context.MODE_PRIVATE)
        // A stored name that matches no enum constant falls back to System instead of throwing.
        appearance = runCatching { Appearance.valueOf(sp!!.getString("appearance", Appearance.System.name)!!) }
            .getOrDefault(Appearance.System)
        signature = sp!!.getString("signature", "") ?: ""
        sigColor = sp!!.getString("sig_color", "") ?: ""
        sigImage = sp!!.getBoolean("sig_image", false)
        quietHoursEnabled = sp!!.getBoolean("quiet_enabled", false)
        quietStart = sp!!.getInt("quiet_start", 22 * 60)
        quietEnd = sp!!.getInt("quiet_end", 7 * 60)
        recentSearches.clear()
        // Blank entries are dropped, so an empty stored string yields an empty list.
        recentSearches.addAll((sp!!.getString("recent", "") ?: "").split("\n").filter { it.isNotBlank() })
    }

    fun updateAppearance(a: Appearance) { appearance = a; sp?.edit()?.putString("appearance", a.name)?.apply() }
    fun updateSignature(s: String) { signature = s; sp?.edit()?.putString("signature", s)?.apply() }
    fun updateSigColor(c: String) { sigColor = c; sp?.edit()?.putString("sig_color", c)?.apply() }
    fun updateSigImage(present: Boolean) { sigImage = present; sp?.edit()?.putBoolean("sig_image", present)?.apply() }

    /**
     * Only the non-null arguments are changed and saved, each with its own edit.
     */
    fun updateQuietHours(enabled: Boolean? = null, start: Int? = null, end: Int? = null) {
        enabled?.let { quietHoursEnabled = it; sp?.edit()?.putBoolean("quiet_enabled", it)?.apply() }
        start?.let { quietStart = it; sp?.edit()?.putInt("quiet_start", it)?.apply() }
        end?.let { quietEnd = it; sp?.edit()?.putInt("quiet_end", it)?.apply() }
    }

    fun quietHoursActiveNow(): Boolean {
        if (!quietHoursEnabled) return false
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return when {
            // Equal start and end means the whole day counts as quiet.
            quietStart == quietEnd -> true
            // A same-day window excludes its end minute; a window wrapping midnight takes the else
            // branch, so with start 1320 and end 420, both 23:30 (1410) and 06:00 (360) are quiet.
            quietStart < quietEnd -> now in quietStart until quietEnd
            else -> now >= quietStart || now < quietEnd
        }
    }

    fun addRecent(q: String) {
        val term = q.trim()
        if (term.isEmpty()) return
        // Matching ignores case, so adding dog to [cat, Dog] gives [dog, cat]; only the 8 newest
        // terms are kept.
        recentSearches.removeAll { it.equals(term, ignoreCase = true) }
        recentSearches.add(0, term)
        while (recentSearches.size > 8) recentSearches.removeAt(recentSearches.lastIndex)
        saveRecent()
    }

    fun clearRecent() {
        recentSearches.clear(); saveRecent()
    }

    private fun saveRecent() {
        sp?.edit()?.putString("recent", recentSearches.joinToString("\n"))?.apply()
    }
}
