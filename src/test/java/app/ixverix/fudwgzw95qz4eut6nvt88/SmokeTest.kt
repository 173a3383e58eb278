package app.ixverix.fudwgzw95qz4eut6nvt88

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SmokeTest {
    @get:Rule val rule = appRule()

    @Test fun signInLandsInInbox() {
        TestApp.fresh()
        TestApp.launch()
        rule.waitForText("Sign in", count = 2)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(TestApp.ANA)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(TestApp.ANA_PW)
        rule.onAllNodesWithText("Sign in")[1].performClick()
        rule.waitForText("Lunch on Friday")
        rule.onNodeWithText("3", useUnmergedTree = true).assertExists()
    }

    @Test fun storedSessionOpensMessage() {
        TestApp.fresh()
        TestApp.signIn()
        TestApp.launch()
        rule.waitForText("Lunch on Friday")
        rule.onNodeWithText("Lunch on Friday").performClick()
        rule.waitForText("Are you free", substring = true)
        rule.onNodeWithText("2", useUnmergedTree = true).assertExists()
    }
}
