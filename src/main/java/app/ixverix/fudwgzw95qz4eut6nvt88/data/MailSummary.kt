/*
 * Converts one untyped message map from the server into a typed list row, tagged with the folder
 * the caller fetched it from.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** List item built from a server message map (uid, fromName, fromEmail, to, subject, preview, date, unread, star, hasFiles). */
data class MailSummary(
    val uid: Long,
    val folder: Folder,
    val fromName: String,
    val fromEmail: String,
    val to: String,
    val subject: String,
    val preview: String,
    val date: String,
    val unread: Boolean,
    val star: Boolean,
    val hasFiles: Boolean,
) {
    companion object {
        /**
         * An empty subject becomes "(no subject)"; every other field is taken just as the num, str
         * and bool helpers return it.
         */
        fun from(m: Map<*, *>, folder: Folder) = MailSummary(
            uid = m.num("uid"),
            folder = folder,
            fromName = m.str("fromName"),
            fromEmail = m.str("fromEmail"),
            to = m.str("to"),
            subject = m.str("subject").ifEmpty { "(no subject)" },
            preview = m.str("preview"),
            date = m.str("date"),
            unread = m.bool("unread"),
            star = m.bool("star"),
            hasFiles = m.bool("hasFiles"),
        )
    }
}
