/*
 * Turns an untyped server response map into a MailFull, reading fields through the str, num and
 * bool helpers and putting defaults in place of unusable values.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** Full message with body and attachments, built from a server response map. */
data class MailFull(
    val uid: Long,
    val folder: Folder,
    val fromName: String,
    val fromEmail: String,
    val to: String,
    val cc: String,
    val subject: String,
    val date: String,
    val star: Boolean,
    val html: String?,
    val text: String,
    val messageId: String?,
    val attachments: List<MailAttachment>
) {
    companion object {
        fun from(m: Map<*, *>, folder: Folder): MailFull {
            // A missing attachments list gives an empty list, and entries that aren't maps are
            // dropped instead of failing the whole message.
            val atts = (m["attachments"] as? List<*>)?.mapNotNull { a ->
                (a as? Map<*, *>)?.let {
                    MailAttachment(
                        it.num("index").toInt(),
                        it.str("name"),
                        it.num("size"),
                        it.str("type")
                    )
                }
            } ?: emptyList()

            return MailFull(
                uid = m.num("uid"),
                folder = folder,
                fromName = m.str("fromName"),
                fromEmail = m.str("fromEmail"),
                to = m.str("to"),
                cc = m.str("cc"),
                subject = m.str("subject").ifEmpty { "(no subject)" },
                date = m.str("date"),
                star = m.bool("star"),
                html = (m["html"] as? String)?.takeIf { it.isNotBlank() },
                text = m.str("text"),
                messageId = m["messageId"] as? String,
                attachments = atts
            )
        }
    }
}
