/*
 * Message list filters, each with the label shown to users.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

enum class ListFilter(val label: String) {
    All("All"), Unread("Unread"), Starred("Starred"),
}
