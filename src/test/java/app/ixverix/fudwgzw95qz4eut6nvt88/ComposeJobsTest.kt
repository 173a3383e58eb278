/*
 * UI job tests for writing mail, run through MainActivity against the stand-in backend: composing
 * and sending (the copy reaches Ben's Inbox; Send stays off while To is blank), the reply,
 * reply-all and forward pre-fills from the reader, and a draft kept on close and offered again,
 * while a discarded one is gone.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ComposeJobsTest {
    /**
     * The rule supplies the finders, waits and clock used by every test here.
     */
    @get:Rule
    val rule = appRule()

    private fun openSheet(button: String, title: String) {
        rule.onNodeWithText(button).performClick()
        // When the button and the sheet title share text, as "Reply" and "Forward" do, the button
        // stays visible and the title adds a second node, so two are awaited. "Compose" versus
        // "New message" needs one. waitForIdle lets the sheet settle before its fields are
        // indexed.
        rule.waitForText(title, count = if (button == title) 2 else 1)
        rule.waitForIdle()
    }

    private fun closeSheet(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        // A sheet counts as closed once no text field is left on screen, so the next openSheet
        // indexes fresh fields.
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    /** The sheet's text fields in order: To, Cc (when shown), Subject, body. */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Reads the field's current content from its EditableText semantics.
     */
    private fun text(i: Int) = field(i).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Test
    fun composeAndSendReachesRecipient() {
        val backend = rule.openInbox()
        openSheet("Compose", "New message")
        val send = rule.onNodeWithText("Send")
        // Send stays disabled on an empty sheet, and also with only a Subject. On New message, Cc
        // is absent, so the indices are To 0, Subject 1, body 2.
        send.assertIsNotEnabled()
        field(1).performTextInput("Parking for Friday")
        send.assertIsNotEnabled()
        field(0).performTextInput(TestApp.BEN)
        field(2).performTextInput("Two spots are free near the gate.")
        // With To filled, Send becomes enabled.
        send.assertIsEnabled()
        send.performClick()
        rule.waitForText("Sent")
        rule.waitForText("Message sent")
        // single fails if Ben received no copy or more than one.
        val copy = backend.mailbox(TestApp.BEN).single { it.subject == "Parking for Friday" }
        assertEquals("Inbox", copy.folder)
        assertEquals(TestApp.ANA, copy.fromEmail)
        assertTrue(copy.text.contains("Two spots are free near the gate."))
        // Ana keeps her own copy in her Sent folder.
        assertTrue(backend.mailbox(TestApp.ANA).any { it.subject == "Parking for Friday" && it.folder == "Sent" })
    }

    @Test
    fun replyReplyAllAndForwardArePrefilled() {
        rule.openInbox()
        rule.onNodeWithText("Lunch on Friday").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()

        openSheet("Reply", "Reply")
        // Reply fills To with the original sender and prefixes the subject with "Re: ".
        assertEquals("marco@velora.example", text(0))
        assertEquals("Re: Lunch on Friday", text(1))
        closeSheet("Discard draft")

        openSheet("All", "Reply")
        // Reply-all shows Cc at index 1, which pushes Subject to 2. Cc holds Ben but not Ana,
        // whose account is replying.
        assertEquals("marco@velora.example", text(0))
        assertTrue(text(1).contains(TestApp.BEN))
        assertFalse(text(1).contains(TestApp.ANA))
        assertEquals("Re: Lunch on Friday", text(2))
        closeSheet("Discard draft")

        openSheet("Forward", "Forward")
        // Forward leaves To empty, and its body quotes the original message under a forwarded
        // header.
        assertEquals("", text(0))
        assertEquals("Fwd: Lunch on Friday", text(1))
        assertTrue(text(2).contains("Forwarded message"))
        assertTrue(text(2).contains("table for three"))
    }

    @Test
    fun closedDraftIsRestoredAndDiscardedOneIsGone() {
        rule.openInbox()
        openSheet("Compose", "New message")
        field(0).performTextInput(TestApp.BEN)
        field(1).performTextInput("Holiday rota")
        // Closing with save keeps the draft, so the next Compose restores it and shows "Draft
        // restored".
        closeSheet("Close and save draft")

        openSheet("Compose", "New message")
        rule.onNodeWithText("Draft restored").assertExists()
        assertEquals(TestApp.BEN, text(0))
        assertEquals("Holiday rota", text(1))
        // Discarding drops the draft, so the next Compose opens empty and without the notice.
        closeSheet("Discard draft")

        openSheet("Compose", "New message")
        assertEquals(0, rule.onAllNodesWithText("Draft restored").fetchSemanticsNodes().size)
        assertEquals("", text(0))
        assertEquals("", text(1))
    }
}
