/*
 * Holds the send progress as Editing, Sending or Sent.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

internal enum class SendState { Editing, Sending, Sent }
