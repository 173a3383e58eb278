/*
 * Job tests for several accounts, driven through MainActivity against the stand-in backend: adding
 * a second account from the account sheet (cancelling first), switching between accounts with
 * their unread counts, and the background poll of the inactive account raising its count and
 * notifying.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp.ANA
import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp.BEN
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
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
class AccountJobsTest {
    /**
     * The rule supplies the node finders, the waits and the mainClock that every test below uses.
     */
    @get:Rule val rule = appRule()

    /**
     * Slot ids are "s-" plus the email. twoAccounts passes benSlot explicitly, while Ana's default
     * sign-in is expected to land in anaSlot, as the assertions on Accounts.active show.
     */
    private val anaSlot = "s-$ANA"
    private val benSlot = "s-$BEN"

    // Ben signed in first with his mailbox password kept, then Ana, who stays active.
    private fun twoAccounts() {
        // The mailbox password is set on the returned account so that switching to Ben later skips
        // the unlock screen, which SignInJobsTest shows for an account without one.
        TestApp.signIn(BEN, TestApp.BEN_PW, benSlot).mailboxPassword = TestApp.BEN_MAILBOX_PW
        TestApp.signIn()
        TestApp.launch()
        // An Ana Inbox subject shows that the account signed in last is the active one at start.
        rule.waitForText("Lunch on Friday")
    }

    private fun openSheet() {
        rule.onNodeWithContentDescription("Accounts").performClick()
        // Waiting for the sheet's "Add account" row makes sure the sheet is composed before rows
        // are matched.
        rule.waitForText("Add account")
    }

    private fun signOutInSettings() {
        // The isSelectable filter picks the bottom-bar tab. The first "Sign out" is the Settings
        // row, and it opens a confirmation dialog. The row is still on screen behind the dialog,
        // so the confirming button is matched by its dialog ancestor.
        rule.onNode(hasText("Settings") and isSelectable()).performClick()
        rule.onNodeWithText("Sign out").performClick()
        rule.onNodeWithText("Sign out?").assertExists()
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun addAndSwitchAccounts() {
        // openInbox leaves Ana's slot active, and the assertion after Cancel relies on that.
        rule.openInbox()
        openSheet()
        rule.onNodeWithText("Add account").performClick()
        rule.waitForText("Add another account")
        // Cancelling the add form returns to Ana's Inbox without changing the active slot.
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForText("Lunch on Friday")
        assertEquals(anaSlot, Accounts.active)

        openSheet()
        rule.onNodeWithText("Add account").performClick()
        rule.waitForText("Add another account")
        // The add form's text fields are email then password. "Sign in" matches more than once,
        // and the last match is clicked as the button.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(BEN)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(TestApp.BEN_PW)
        rule.onAllNodesWithText("Sign in").onLast().performClick()
        // Ben's password alone leads to the unlock screen, and his mailbox password then opens his
        // Inbox, recognised by "Parking permits".
        rule.waitForText("Unlock your mailbox")
        rule.onNode(hasSetTextAction()).performTextInput(TestApp.BEN_MAILBOX_PW)
        rule.onNodeWithText("Open mailbox").performClick()
        rule.waitForText("Parking permits")

        openSheet()
        // Each sheet row merges the email with its unread count. Ben is active with 2 unread, and
        // Ana's clickable row shows 3. Clicking it switches back.
        rule.onNode(hasText(BEN) and hasText("2") and hasContentDescription("Active")).assertExists()
        rule.onNode(hasText(ANA) and hasText("3") and hasClickAction()).performClick()
        rule.waitForText("Lunch on Friday")
        assertEquals(anaSlot, Accounts.active)
    }

    @Test fun removeAccountAfterConfirmation() {
        TestApp.fresh()
        twoAccounts()
        openSheet()
        rule.onNodeWithContentDescription("Remove $BEN").performClick()
        rule.onNodeWithText("Remove account?").assertExists()
        // Cancel in the confirmation dialog must leave both accounts stored.
        rule.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForGone("Remove account?")
        assertEquals(2, Accounts.list.size)
        rule.onNodeWithContentDescription("Remove $BEN").performClick()
        rule.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        // Removal is checked on Accounts itself, polled for up to 15 s until only Ana's slot is
        // left.
        rule.waitUntil(15_000) { Accounts.list.map { it.slot } == listOf(anaSlot) }
        rule.onNodeWithText(BEN).assertDoesNotExist()
    }

    // Tall enough that the whole Settings tab shows unscrolled.
    @Config(qualifiers = "w360dp-h2000dp-xhdpi")
    @Test fun signOutKeepsOtherAccountThenShowsSignIn() {
        TestApp.fresh()
        twoAccounts()
        // Signing out the active Ana keeps Ben, who becomes active, so his Inbox appears.
        signOutInSettings()
        rule.waitForText("Parking permits")
        assertEquals(benSlot, Accounts.active)
        assertEquals(listOf(benSlot), Accounts.list.map { it.slot })
        signOutInSettings()
        // Once the last account is gone, the sign-in form shows "Sign in" twice, and no accounts
        // remain.
        rule.waitForText("Sign in", count = 2)
        assertTrue(Accounts.list.isEmpty())
    }

    @Test fun backgroundPollCountsAndNotifiesOtherAccount() {
        val backend = TestApp.fresh()
        val app = TestApp.context as Application
        // Without this grant no notification could be posted, and the final assertion would see
        // none.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        twoAccounts()
        // The first pass only records what Ben already has.
        rule.mainClock.advanceTimeBy(46_000)
        // Ben's 2 existing mails are counted but not notified; the last assertion lists one
        // notification only.
        rule.waitUntil(15_000) { Accounts.unread[benSlot] == 2 }
        backend.deliver(BEN, ANA, "Fresh for Ben", "hello")
        // Another 46 s runs the next pass, which finds the delivered mail, so Ben's count goes
        // from 2 to 3.
        rule.mainClock.advanceTimeBy(46_000)
        rule.waitUntil(15_000) { Accounts.unread[benSlot] == 3 }
        // The notification text is the new mail's subject, and it is the only notification posted.
        assertEquals(listOf("Fresh for Ben"), shown.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }
}
