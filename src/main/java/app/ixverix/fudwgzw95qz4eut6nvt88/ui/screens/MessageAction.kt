/*
 * Lists the actions a message screen can raise: going back, changing the message with a
 * MailAction, or starting a reply, reply-all or forward.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAction

internal sealed interface MessageAction {
    data object Back : MessageAction
    /**
     * This is the only action that carries data; to defaults to null, so a folder is passed only
     * when the action has one.
     */
    data class Update(val action: MailAction, val to: Folder? = null) : MessageAction
    data object Reply : MessageAction
    data object ReplyAll : MessageAction
    data object Forward : MessageAction
}
