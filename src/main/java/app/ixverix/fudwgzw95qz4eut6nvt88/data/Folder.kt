/*
 * Mailbox folders in display order, each with a visible label and an icon name.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

enum class Folder(val label: String, val icon: String) {
    Inbox("Inbox", "envelope"),
    Starred("Starred", "star"),
    Sent("Sent", "paperplane"),
    Drafts("Drafts", "square.and.pencil"),
    Archive("Archive", "archivebox"),
    Spam("Spam", "exclamationmark.triangle"),
    Trash("Trash", "trash"),
}
