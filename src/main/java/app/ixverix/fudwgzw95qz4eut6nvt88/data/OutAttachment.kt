package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** Outgoing attachment with base64 content. */
data class OutAttachment(val name: String, val mime: String, val base64: String, val size: Long)
