package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** An attachment on a mail message. */
data class MailAttachment(
    val index: Int,
    val name: String,
    val size: Long,
    val type: String,
)
