/*
 * Pure string helpers for displaying mail: avatar initials, short or full dates, address splitting
 * and a quoted reply block. quote calls date in full mode, so the reply header gets the same
 * parsing fallbacks as list dates.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Formatting helpers for sender initials, dates, address lists and quoted replies.
object MailFormat {

    // Initials from a sender name, ignoring numbers/symbols (they are replaced by
    // spaces before splitting — "Alex M." -> "AM").
    fun initials(n: String): String {
        // Letters of any script survive, while hyphens and digits become spaces, so "jean-luc
        // picard" gives "JL".
        val name = n.replace(Regex("""[^\p{L}\s]"""), " ").trim()
        val parts = name.split(Regex("""\s+""")).mapNotNull { if (it.isNotEmpty()) it[0].toString() else null }
        val i = parts.joinToString("").take(2).uppercase()
        // A name with no letters, such as "123", yields "?" instead of an empty avatar.
        return if (i.isEmpty()) "?" else i
    }

    // Resilient date parsing — servers vary (ISO, RFC 2822, dd-MMM-yyyy).
    fun date(d: String, full: Boolean = false): String {
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "dd-MMM-yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss Z"
        )
        // Patterns are tried in order and the first that parses wins. A throw moves on to the next
        // pattern, and if none match the raw string is returned unchanged.
        for (p in formats) {
            try {
                val sdf = SimpleDateFormat(p, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val parsed = sdf.parse(d.trim()) ?: continue
                if (full) return SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(parsed)
                // Today is judged by year and day-of-year in the device time zone. A message from
                // today shows only its time; any other day shows day and month.
                val isToday = Calendar.getInstance().let { now ->
                    val cal = Calendar.getInstance().apply { time = parsed }
                    now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                        now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
                }
                val out = SimpleDateFormat(if (isToday) "HH:mm" else "d MMM", Locale.getDefault())
                return out.format(parsed)
            } catch (_: Exception) {}
        }
        return d
    }

    // Space/comma/semicolon-separated address list, stripping "Name <email>" wrappers; each
    // wrapper is replaced by its address before splitting, so "Ann Lee <a@x>" gives only a@x.
    fun splitAddr(s: String): List<String> =
        s.replace(Regex("""[^,;<]*<([^>]*)>"""), " $1 ").split(Regex("""[,;\s]+"""))
            .map { it.replace(Regex("""^.*<|>$"""), "") }
            .filter { it.isNotBlank() }

    // Build the quoted-reply block appended below a reply body.
    fun quote(m: MailFull): String =
        "\n\n\nOn ${date(m.date, true)}, ${m.fromName} <${m.fromEmail}> wrote:\n" +
            m.text.split("\n").joinToString("\n") { "> $it" }
}
