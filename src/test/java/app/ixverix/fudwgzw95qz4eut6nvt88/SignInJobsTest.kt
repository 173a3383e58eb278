/*
 * UI job tests for getting into a mailbox, run through MainActivity against the stand-in backend:
 * the access check at start, the sign-in form's checks and a good sign-in, a stored session
 * verified again at start, the unlock screen for an account without its mailbox password, and a
 * launch from a notification that opens one message in one account.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInJobsTest {
    @get:Rule
    val rule = appRule()

    /**
     * On the sign-in form, field 0 is the email and field 1 the password. On the unlock screen,
     * field 0 is the mailbox password.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * The unmerged tree is searched so the count is found even when merged into its row.
     */
    private fun unreadBadge(n: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(n, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startChecksAccessThenShowsSignIn() {
        TestApp.fresh()
        // With autoAdvance off, the Compose clock stands still, so the access-check screen is
        // caught before the check completes. Turning it back on lets the form appear.
        rule.mainClock.autoAdvance = false
        TestApp.launch()
        rule.onNodeWithText("Checking your access\u2026").assertExists()
        rule.mainClock.autoAdvance = true
        rule.waitForText("Sign in", count = 2)
        rule.waitForGone("Checking your access\u2026")
        // The sign-in form has exactly two text fields.
        assertEquals(2, rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun signInFormChecksInputThenLandsInInbox() {
        TestApp.fresh()
        TestApp.launch()
        rule.waitForText("Sign in", count = 2)
        // The second "Sign in" node is used as the button; the first is the form's title.
        val signIn = rule.onAllNodesWithText("Sign in")[1]
        field(0).performTextInput("ana@velora")
        field(1).performTextInput(TestApp.ANA_PW)
        // The form rejects this address even though the password is valid, and shows the email
        // message first.
        signIn.performClick()
        rule.waitForText("Enter a valid email address.")
        field(0).performTextClearance()
        field(0).performTextInput(TestApp.ANA)
        field(1).performTextClearance()
        signIn.performClick()
        // With a good email but an empty password, the password message appears instead.
        rule.waitForText("Enter your password.")
        field(1).performTextInput(TestApp.ANA_PW)
        signIn.performClick()
        rule.waitForText("Lunch on Friday")
        rule.onNodeWithText("Inbox").assertExists()
        unreadBadge("3")
        // The active slot now resolves to Ana's account.
        assertEquals(TestApp.ANA, Accounts.find(Accounts.active)?.email)
    }

    @Test
    fun storedSessionIsVerifiedAtStart() {
        TestApp.fresh()
        TestApp.signIn()
        TestApp.launch()
        rule.waitForText("Quarterly report")
        rule.onNodeWithText("Lunch on Friday").assertExists()
        // A stored session opens the Inbox directly, with no sign-in form at any point after the
        // Inbox shows.
        assertEquals(0, rule.onAllNodesWithText("Sign in").fetchSemanticsNodes().size)
    }

    @Test
    fun unlockRefusesWrongMailboxPasswordAndOpensWithRightOne() {
        TestApp.fresh()
        // Ben is stored without a mailbox password, so launch stops at the unlock screen showing
        // his email.
        TestApp.signIn(TestApp.BEN, TestApp.BEN_PW)
        TestApp.launch()
        rule.waitForText("Unlock your mailbox")
        rule.onNodeWithText(TestApp.BEN).assertExists()
        field(0).performTextInput("wrong-1")
        rule.onNodeWithText("Open mailbox").performClick()
        // A wrong mailbox password keeps the unlock screen and shows an error.
        rule.waitForText("Incorrect mailbox password.")
        rule.onNodeWithText("Unlock your mailbox").assertExists()
        field(0).performTextClearance()
        field(0).performTextInput(TestApp.BEN_MAILBOX_PW)
        rule.onNodeWithText("Open mailbox").performClick()
        rule.waitForText("Parking permits")
        rule.waitForGone("Unlock your mailbox")
        unreadBadge("2")
    }

    @Test
    fun launchExtrasOpenThatMessageInThatAccount() {
        TestApp.fresh()
        // Ben is signed in last, yet the assertion at the end expects Ana active. This shows the
        // open_slot extra, not sign-in order, picks the account.
        TestApp.signIn(TestApp.ANA, TestApp.ANA_PW, slot = "s-ana")
        TestApp.signIn(TestApp.BEN, TestApp.BEN_PW, slot = "s-ben")
        // uid 2 is Ana's "Lunch on Friday", whose body holds "table for three".
        val intent = Intent().putExtra("open_uid", 2L).putExtra("open_slot", "s-ana")
        TestApp.launch(intent)
        rule.waitUntil(20_000) {
            // Each poll moves the Compose clock on by 1 s, so clock-driven steps keep advancing
            // during the wait of up to 20 s.
            rule.mainClock.advanceTimeBy(1_000)
            rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty()
        }
        rule.waitForIdle()
        rule.waitForText("table for three", substring = true)
        rule.onNodeWithText("Reply").assertExists()
        assertEquals("s-ana", Accounts.active)
    }
}
