/*
 * Immutable composed message: raw recipient strings, subject, body, optional reply reference and
 * attachments.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

data class Draft(
    val to: String = "",
    val cc: String = "",
    val subject: String = "",
    val body: String = "",
    val inReplyTo: String? = null,
    val attachments: List<OutAttachment> = emptyList(),
)
