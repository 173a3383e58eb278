/*
 * Lists the mail actions, each paired with the lowercase string sent for it.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** Mail actions with their wire names. */
enum class MailAction(val wire: String) {
    Read("read"),
    Unread("unread"),
    Star("star"),
    Unstar("unstar"),
    Move("move"),
    Delete("delete"),
}
