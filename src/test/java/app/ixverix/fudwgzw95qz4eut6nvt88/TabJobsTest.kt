/*
 * Job tests for the Folders, Search and Settings tabs, driven through MainActivity against the
 * stand-in backend: picking a folder and deleting from Trash, searching and recent searches, the
 * Dark appearance surviving a restart, the signature starting a new draft, the accent colour and
 * the logo travelling with a sent mail, and quiet hours holding a new-mail notification.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp.ANA
import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp.BEN
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Appearance
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Base64

/**
 * This tall screen shows the whole Settings tab without scrolling, and some tests here need that.
 */
private const val TALL = "w360dp-h2000dp-xhdpi"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TabJobsTest {
    @get:Rule val rule = appRule()

    // The bottom-bar item is the selectable node with that label.
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()

    /**
     * Polls for up to 15 s until some node carries that content description.
     */
    private fun waitForDescription(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    private fun sendFromCompose(to: String, subject: String) {
        // Switching to Mail first lets this be called from any tab. It fills only To and Subject
        // before sending.
        tab("Mail")
        rule.onNodeWithText("Compose").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(to)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(subject)
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("Message sent")
    }

    @Test fun pickFolderAndDeleteForeverInTrash() {
        val backend = rule.openInbox()
        tab("Folders")
        rule.onNodeWithText("Sent").performClick()
        // The Sent folder's list holds "Budget draft feedback".
        rule.waitForText("Budget draft feedback")
        tab("Folders")
        rule.onNodeWithText("Trash").performClick()
        rule.waitForText("Weekly digest")
        rule.onNodeWithText("Weekly digest").performClick()
        waitForDescription("Delete forever")
        rule.onNodeWithContentDescription("Delete forever").performClick()
        rule.waitForText("Deleted forever")
        // Delete forever removes the message from Ana's backend mailbox in every folder, not just
        // from Trash.
        assertTrue(backend.mailbox(ANA).none { it.subject == "Weekly digest" })
    }

    @Test fun searchNarrowsAndKeepsRecentTerms() {
        rule.openInbox()
        tab("Search")
        rule.onNode(hasSetTextAction()).performTextInput("lunch")
        rule.waitForText("Lunch on Friday")
        // Typing "lunch" narrows the results, so "Quarterly report" drops out.
        rule.onNodeWithText("Quarterly report").assertDoesNotExist()
        rule.onNodeWithText("Lunch on Friday").performClick()
        waitForDescription("Back")
        // Once a result has been opened, the term is stored in AppPrefs.recentSearches.
        assertEquals(listOf("lunch"), AppPrefs.recentSearches.toList())
        rule.onNodeWithContentDescription("Back").performClick()
        // The field's Clear icon empties the query, which shows the recent-searches list. The
        // "Clear" text button then empties that history.
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNodeWithText("Recent searches").assertExists()
        rule.onNodeWithText("lunch").assertExists()
        rule.onNodeWithText("Clear").performClick()
        rule.waitForText("No recent searches")
        assertTrue(AppPrefs.recentSearches.isEmpty())
    }

    @Test fun darkAppearanceSurvivesRestart() {
        TestApp.fresh()
        TestApp.signIn()
        val first = TestApp.launch()
        rule.waitForText("Lunch on Friday")
        tab("Settings")
        rule.onNodeWithText("Dark").performClick()
        // Choosing Dark flips Theme.dark at once.
        assertTrue(Theme.dark)
        // The first activity is closed before relaunch.
        first.close()
        // As a new process would: AppPrefs reloads from the same SharedPreferences.
        TestApp.forget(AppPrefs, "sp")
        AppPrefs.updateAppearance(Appearance.System)
        TestApp.launch()
        rule.waitForText("Lunch on Friday")
        // After the relaunch, Theme.dark is true again.
        assertTrue(Theme.dark)
    }

    // At most 320dp wide, the width Android first tries for a dialog, so the window is measured
    // once per pass; Robolectric otherwise relays out a dialog holding a text field without end.
    @Config(qualifiers = "w320dp-h2000dp-xhdpi")
    @Test fun savedSignatureStartsNewDraft() {
        // Opens Ana's Inbox, then switches to the Settings tab.
        rule.openInbox().also { tab("Settings") }
        // The "No signature" row opens the signature dialog, whose text field and Save button are
        // matched by their dialog ancestor.
        rule.onNodeWithText("No signature").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Ana, Velora")
        rule.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Ana, Velora")
        tab("Mail")
        rule.onNodeWithText("Compose").performClick()
        val body = rule.onAllNodes(hasSetTextAction()).onLast().fetchSemanticsNode()
        // A new draft's body is two empty lines, the "-- " separator line, then the saved
        // signature.
        assertEquals("\n\n-- \nAna, Velora", body.config[SemanticsProperties.EditableText].text)
    }

    @Test fun accentColourSendsStyledHtml() {
        val backend = rule.openInbox().also { tab("Settings") }
        // performScrollTo brings the colour option on screen at 640dp before it is clicked.
        rule.onNodeWithText("Blue").performScrollTo().performClick()
        sendFromCompose(BEN, "Colour check")
        rule.waitUntil(15_000) { backend.mailbox(BEN).any { it.subject == "Colour check" } }
        // The newest mail in Ben's mailbox carries an inline colour style in its HTML.
        assertTrue(backend.mailbox(BEN).last().html!!.contains("color:#1D4ED8"))
    }

    // The picker's reply is a 1200x900 PNG; the logo is decoded for real, so graphics are native.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = TALL)
    @Test fun chosenLogoIsShrunkAndSentThenRemoved() {
        val backend = TestApp.fresh()
        val picture = File(TestApp.context.cacheDir, "picked.png")
        // A 1200x900 PNG is written to the cache dir for the picker's reply to point at.
        picture.outputStream().use { Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        TestApp.signIn()
        val scenario = TestApp.launch()
        rule.waitForText("Lunch on Friday")
        tab("Settings")
        rule.onNodeWithText("Choose image").performClick()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            // "Choose image" starts a GET_CONTENT request for a result, and receiveResult answers
            // it with the file's URI as a picker would.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // A "Remove" option appears once a logo is set.
        rule.waitForText("Remove")
        sendFromCompose(BEN, "Logo check")
        rule.waitUntil(15_000) { backend.mailbox(BEN).any { it.subject == "Logo check" } }
        val sent = Base64.getDecoder().decode(backend.mailbox(BEN).last().signatureImage)
        // signatureImage is Base64. Its decoded width of 600 is half of the picked 1200, showing
        // the logo was shrunk before sending.
        assertEquals(600, BitmapFactory.decodeByteArray(sent, 0, sent.size).width)

        tab("Settings")
        rule.onNodeWithText("Remove").performClick()
        // Remove clears AppPrefs.sigImage, so the next mail carries no signatureImage.
        assertFalse(AppPrefs.sigImage)
        sendFromCompose(BEN, "No logo")
        rule.waitUntil(15_000) { backend.mailbox(BEN).any { it.subject == "No logo" } }
        assertNull(backend.mailbox(BEN).last().signatureImage)
    }

    // In a zone where it is now about 12:00, quiet hours set to 11:00-13:00 in the time dialogs
    // hold the new-mail notification; switched off again, the next mail notifies.
    @Config(qualifiers = TALL)
    @Test fun quietHoursHoldNewMailNotification() = TestApp.atNoon {
        val app = TestApp.context as Application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val backend = rule.openInbox().also { tab("Settings") }
        // onNode requires exactly one match, so this is the single toggleable node on the tall
        // Settings tab: the quiet-hours switch.
        rule.onNode(isToggleable()).performClick()
        pickHour("Starts", "11")
        pickHour("Ends", "13")
        // Hours are stored as minutes past midnight: 11:00 becomes 11*60 = 660 and 13:00 becomes
        // 780. Noon falls between them.
        assertEquals(listOf(true, 660, 780), listOf(AppPrefs.quietHoursEnabled, AppPrefs.quietStart, AppPrefs.quietEnd))
        tab("Mail")
        backend.deliver(ANA, BEN, "Held back", "hi")
        rule.mainClock.advanceTimeBy(46_000)
        rule.waitForText("Held back")
        // The held mail still shows in the list, but no notification is posted.
        assertTrue(shown.allNotifications.isEmpty())

        tab("Settings")
        // The same switch turns quiet hours off again.
        rule.onNode(isToggleable()).performClick()
        tab("Mail")
        backend.deliver(ANA, BEN, "Rings through", "hi")
        rule.mainClock.advanceTimeBy(46_000)
        rule.waitForText("Rings through")
        // With quiet hours off, the next mail posts exactly one notification.
        assertEquals(1, shown.allNotifications.size)
    }

    private fun pickHour(row: String, hour: String) {
        rule.onNodeWithText(row).performClick()
        // The hour is picked by its "<hour> hours" description inside the time dialog.
        rule.onNode(hasContentDescription("$hour hours") and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        // Waits for the dialog's Save to vanish so the next pick opens a fresh dialog.
        rule.waitForGone("Save")
    }
}
