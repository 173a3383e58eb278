/*
 * Job tests for the Folders, Search and Settings tabs, driven through MainActivity against the
 * stand-in backend: picking a folder and deleting from Trash, searching and recent searches, the
 * Dark appearance surviving a restart, the signature starting a new draft and the accent colour
 * travelling with a sent mail as styled html.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TabJobsTest {
    @get:Rule val rule = appRule()

    // The bottom-bar item is the selectable node with that label.
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()

    private fun startAsAna() {
        TestApp.signIn()
        TestApp.launch()
        rule.waitForText("Lunch on Friday")
    }

    private fun waitForDescription(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    private fun sendFromCompose(to: String, subject: String) {
        tab("Mail")
        rule.onNodeWithText("Compose").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(to)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(subject)
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("Message sent")
    }

    @Test fun pickFolderAndDeleteForeverInTrash() {
        val backend = TestApp.fresh()
        startAsAna()
        tab("Folders")
        rule.onNodeWithText("Sent").performClick()
        rule.waitForText("Budget draft feedback")
        tab("Folders")
        rule.onNodeWithText("Trash").performClick()
        rule.waitForText("Weekly digest")
        rule.onNodeWithText("Weekly digest").performClick()
        waitForDescription("Delete forever")
        rule.onNodeWithContentDescription("Delete forever").performClick()
        rule.waitForText("Deleted forever")
        assertTrue(backend.mailbox(ANA).none { it.subject == "Weekly digest" })
    }

    @Test fun searchNarrowsAndKeepsRecentTerms() {
        TestApp.fresh()
        startAsAna()
        tab("Search")
        rule.onNode(hasSetTextAction()).performTextInput("lunch")
        rule.waitForText("Lunch on Friday")
        rule.onNodeWithText("Quarterly report").assertDoesNotExist()
        rule.onNodeWithText("Lunch on Friday").performClick()
        waitForDescription("Back")
        assertEquals(listOf("lunch"), AppPrefs.recentSearches.toList())
        rule.onNodeWithContentDescription("Back").performClick()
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
        assertTrue(Theme.dark)
        first.close()
        // As a new process would: AppPrefs reloads from the same SharedPreferences.
        AppPrefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
        AppPrefs.updateAppearance(Appearance.System)
        TestApp.launch()
        rule.waitForText("Lunch on Friday")
        assertTrue(Theme.dark)
    }

    @Test fun savedSignatureStartsNewDraft() {
        TestApp.fresh()
        startAsAna()
        // What the signature dialog's Save does.
        AppPrefs.updateSignature("Ana, Velora")
        rule.onNodeWithText("Compose").performClick()
        val body = rule.onAllNodes(hasSetTextAction()).onLast().fetchSemanticsNode()
        assertEquals("\n\n-- \nAna, Velora", body.config[SemanticsProperties.EditableText].text)
    }

    @Test fun accentColourSendsStyledHtml() {
        val backend = TestApp.fresh()
        startAsAna().also { tab("Settings") }
        rule.onNodeWithText("Blue").performScrollTo().performClick()
        sendFromCompose(BEN, "Colour check")
        rule.waitUntil(15_000) { backend.mailbox(BEN).any { it.subject == "Colour check" } }
        assertTrue(backend.mailbox(BEN).last().html!!.contains("color:#1D4ED8"))
    }
}
