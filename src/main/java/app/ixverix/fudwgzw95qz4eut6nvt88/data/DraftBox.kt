/*
 * Keeps at most one unsent draft per account across app restarts. init must run first. save then
 * replaces the account's stored draft, load rebuilds it by re-reading the saved attachment files,
 * and clear removes it. Account keys ignore letter case. Every failure is swallowed rather than
 * thrown.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DraftBox {
    // Drafts are persisted locally per account: metadata in prefs, attachment bytes as files.
    private var sp: SharedPreferences? = null
    private var baseDir: File? = null

    /**
     * Only the first call has an effect. Until it runs, save does nothing and load returns null.
     */
    fun init(context: Context) {
        if (sp == null) {
            sp = context.getSharedPreferences("boit_prefs", Context.MODE_PRIVATE)
            baseDir = File(context.filesDir, "drafts")
        }
    }

    private fun key(email: String) = "draft_" + email.lowercase()

    /**
     * Folder name comes from the hex hash of the lowercased address; for example, a hash of 255
     * gives "dff".
     */
    private fun dirName(email: String) = "d" + Integer.toHexString(email.lowercase().hashCode())

    /**
     * Whitespace-only text counts as empty, and inReplyTo alone does not make a draft worth
     * saving.
     */
    fun hasContent(d: Draft): Boolean =
        d.to.isNotBlank() || d.cc.isNotBlank() || d.subject.isNotBlank() ||
                d.body.isNotBlank() || d.attachments.isNotEmpty()

    fun save(email: String, d: Draft) {
        // An empty draft returns before any deletion, so a previously saved draft stays intact.
        if (!hasContent(d)) return
        val sp = sp ?: return
        runCatching {
            val dir = File(baseDir, dirName(email))
            // Clears the old folder first so files from an earlier, longer attachment list cannot
            // linger.
            dir.deleteRecursively()
            dir.mkdirs()
            val obj = JSONObject()
            obj.put("to", d.to)
            obj.put("cc", d.cc)
            obj.put("subject", d.subject)
            obj.put("body", d.body)
            d.inReplyTo?.let { obj.put("inReplyTo", it) }
            val arr = JSONArray()
            d.attachments.forEachIndexed { index, att ->
                val f = File(dir, "att_$index")
                // Attachments are kept as raw bytes; load re-encodes them without line wraps.
                f.writeBytes(Base64.decode(att.base64, Base64.DEFAULT))
                arr.put(
                    JSONObject()
                        .put("name", att.name)
                        .put("mime", att.mime)
                        .put("size", att.size)
                        .put("file", "att_$index")
                )
            }
            obj.put("attachments", arr)
            // Preferences are written only after every file is written; any exception skips this
            // step and is dropped by runCatching.
            sp.edit().putString(key(email), obj.toString()).apply()
        }
    }

    fun load(email: String): Draft? {
        val sp = sp ?: return null
        val raw = sp.getString(key(email), null) ?: return null
        // Any parse error, such as an entry missing "name", makes the whole load return null.
        return runCatching {
            val obj = JSONObject(raw)
            val dir = File(baseDir, dirName(email))
            val atts = mutableListOf<OutAttachment>()
            val arr = obj.optJSONArray("attachments")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Falls back to the positional file name, and an entry whose file is gone is
                    // skipped instead of failing.
                    val file = File(dir, o.optString("file", "att_$i"))
                    if (file.exists()) {
                        val bytes = file.readBytes()
                        // Mime defaults to octet-stream, and size defaults to the byte count
                        // actually read.
                        atts.add(
                            OutAttachment(
                                name = o.getString("name"),
                                mime = o.optString("mime", "application/octet-stream"),
                                base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                                size = o.optLong("size", bytes.size.toLong()),
                            )
                        )
                    }
                }
            }
            // Absent keys become empty strings, and an empty inReplyTo maps back to null, matching
            // save, which omits it when null.
            Draft(
                to = obj.optString("to"),
                cc = obj.optString("cc"),
                subject = obj.optString("subject"),
                body = obj.optString("body"),
                inReplyTo = obj.optString("inReplyTo").ifEmpty { null },
                attachments = atts,
            )
        }.getOrNull()
    }

    /**
     * Removes both the preference entry and the attachment folder, ignoring deletion errors.
     */
    fun clear(email: String) {
        sp?.edit()?.remove(key(email))?.apply()
        runCatching { File(baseDir, dirName(email)).deleteRecursively() }
    }
}
