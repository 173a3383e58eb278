/*
 * UI job tests for reading and handling mail in Ana's Inbox, run through MainActivity against the
 * stand-in backend: opening a message (read, badge down), the reader's archive, delete, mark unread
 * and star, swiping rows to Archive and Trash, starring from the list, opening an attachment
 * through a chooser with a FileProvider URI, and a notification for new mail found by the quiet
 * 45-second reload.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import app.ixverix.fudwgzw95qz4eut6nvt88.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MailJobsTest {
    @get:Rule
    val rule = appRule()

    /**
     * The Application is read through ApplicationProvider, so shadowOf(app) can see started
     * activities and granted permissions.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Taps a row and waits until the reader alone is on screen. */
    private fun open(subject: String) {
        rule.onNodeWithText(subject).performClick()
        // The reader is recognised by its Back button.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
    }

    /**
     * Polls check for up to 15 s, failing the test if it never becomes true.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(15_000, check)

    private fun unreadBadge(n: String) =
        waitFor { rule.onAllNodesWithText(n, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Looks up a message by uid in Ana's mailbox on the backend; first throws if the uid is
     * missing.
     */
    private fun StubBackend.msg(uid: Long) = mailbox(TestApp.ANA).first { it.uid == uid }

    @Test
    fun openingMessageShowsBodyAndMarksItRead() {
        val backend = rule.openInbox()
        // The Inbox starts with 3 unread. Opening uid 2, "Lunch on Friday", marks it read on the
        // backend, and after Back the badge drops to 2.
        unreadBadge("3")
        open("Lunch on Friday")
        rule.onNodeWithText("table for three", substring = true).assertExists()
        rule.onNodeWithText("Reply").assertExists()
        assertEquals(false, backend.msg(2).unread)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Quarterly report")
        unreadBadge("2")
    }

    @Test
    fun readerArchivesDeletesMarksUnreadAndStars() {
        val backend = rule.openInbox()
        open("Office move schedule")
        rule.onNodeWithContentDescription("Star").performClick()
        waitFor { backend.msg(5).star }
        // The star reaches the backend first, then the reader's icon flips to "Unstar".
        waitFor { rule.onAllNodesWithContentDescription("Unstar").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Mark unread").performClick()
        rule.waitForText("Marked as unread")
        assertTrue(backend.msg(5).unread)
        rule.waitForText("Quarterly report")
        // Mark unread returns to the list, where "Quarterly report" shows, and the unread count
        // rises from 3 to 4.
        unreadBadge("4")

        open("Lunch on Friday")
        rule.onNodeWithContentDescription("Archive").performClick()
        rule.waitForText("Moved to Archive")
        // Archive moves uid 2 on the backend and confirms with a snackbar text.
        assertEquals("Archive", backend.msg(2).folder)

        rule.waitForText("Quarterly report")
        open("Team offsite agenda")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.waitForText("Moved to Trash")
        assertEquals("Trash", backend.msg(3).folder)
        // The trashed row must also leave the Inbox list.
        rule.waitForGone("Team offsite agenda")
    }

    @Test
    fun swipingRowsArchivesAndDeletes() {
        val backend = rule.openInbox()
        // A left swipe archives the row, and a right swipe moves it to Trash, as the following
        // folder checks show.
        rule.onNodeWithText("Lunch on Friday").performTouchInput { swipeLeft() }
        rule.waitForGone("Lunch on Friday")
        waitFor { backend.msg(2).folder == "Archive" }
        rule.onNodeWithText("Office move schedule").performTouchInput { swipeRight() }
        rule.waitForGone("Office move schedule")
        waitFor { backend.msg(5).folder == "Trash" }
        rule.onNodeWithText("Quarterly report").assertExists()
    }

    @Test
    fun starringFromListStarsMessage() {
        val backend = rule.openInbox()
        // Matching the Star icon by its row's subject clicks only that row's star. The check on
        // uid 5 shows no other row was starred.
        rule.onNode(hasContentDescription("Star") and hasAnyAncestor(hasText("Lunch on Friday"))).performClick()
        waitFor { backend.msg(2).star }
        assertEquals(false, backend.msg(5).star)
        open("Lunch on Friday")
        rule.onNodeWithContentDescription("Unstar").assertExists()
    }

    @Test
    fun openingAttachmentStartsChooserWithContentUri() {
        rule.openInbox()
        open("Quarterly report")
        rule.onNodeWithText("report.pdf").performClick()
        var chooser: Intent? = null
        waitFor {
            // nextStartedActivity takes intents off Robolectric's queue, so the chooser is kept
            // once found. takeIf skips any other started intent.
            chooser = chooser ?: shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // Waits until two nodes described "Open" are present before the chooser is inspected.
        waitFor { rule.onAllNodesWithContentDescription("Open").fetchSemanticsNodes().size == 2 }
        // The untyped getParcelableExtra is deprecated, hence the suppression. It returns the VIEW
        // intent the chooser wraps.
        @Suppress("DEPRECATION")
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        // The file is offered as a content URI under the app's ".files" authority, typed as a PDF
        // and carrying a read grant so the chosen app can open it.
        assertEquals("app.ixverix.fudwgzw95qz4eut6nvt88.files", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun quietReloadNotifiesNewMail() {
        // The permission is granted before the inbox opens, so the later reload can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val backend = rule.openInbox()
        backend.deliver(TestApp.ANA, TestApp.BEN, "Fresh figures", "New numbers are in.")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 46 s passes one 45-second quiet reload, which finds the delivered mail.
        rule.mainClock.advanceTimeBy(46_000)
        waitFor { shadowOf(nm).allNotifications.isNotEmpty() }
        // single() also proves the 3 unread mails already there raised no notification.
        val n = shadowOf(nm).allNotifications.single()
        // "android.text" and "android.title" are the Notification EXTRA_TEXT and EXTRA_TITLE keys.
        // They hold the subject and the sender's display name.
        assertEquals("Fresh figures", n.extras.getCharSequence("android.text").toString())
        assertEquals("Ben Okafor", n.extras.getCharSequence("android.title").toString())
        // The new mail lifts the unread count from 3 to 4.
        unreadBadge("4")
    }
}
