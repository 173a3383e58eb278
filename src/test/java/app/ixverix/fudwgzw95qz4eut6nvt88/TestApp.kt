/*
 * Shared test setup: a fresh stand-in backend for each test, the app's singletons brought back to
 * a known state over fresh SharedPreferences, a stored sign-in made through the app's own
 * MailAccess, and MainActivity launched as the app starts it.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Backend
import app.ixverix.fudwgzw95qz4eut6nvt88.data.DraftBox
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAccess
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSignature
import app.ixverix.fudwgzw95qz4eut6nvt88.data.SupabaseClient
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Vault
import app.ixverix.fudwgzw95qz4eut6nvt88.stubs.StubBackend
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

object TestApp {
    const val ANA = "ana@velora.example"
    const val ANA_PW = "sunrise-42"
    const val BEN = "ben@velora.example"
    const val BEN_PW = "harbor-77"
    const val BEN_MAILBOX_PW = "anchor-11"

    private var current: StubBackend? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts a fresh backend, points the app at it and resets the singletons; call first. */
    fun fresh(): StubBackend {
        current?.stop()
        val backend = StubBackend.start()
        current = backend
        System.setProperty(Backend.URL_PROPERTY, backend.url)
        // The objects outlive a test in Robolectric's sandbox; dropping their preferences makes
        // init load again from this test's fresh SharedPreferences.
        listOf(AppPrefs, Accounts, DraftBox, Vault).forEach { forget(it, "sp") }
        forget(MailSignature, "appContext")
        Accounts.unread.clear()
        AppPrefs.init(context); Accounts.init(context); DraftBox.init(context)
        MailSignature.init(context); Vault.init(context)
        return backend
    }

    /** Clears a singleton's private field, as a new process would find it. */
    fun forget(owner: Any, field: String) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** Signs in through MailAccess and registers the account as the app does after sign-in. */
    fun signIn(email: String = ANA, password: String = ANA_PW, slot: String = "s-$email"): SupabaseClient {
        val client = SupabaseClient(context, slot)
        val result = runBlocking { MailAccess.signIn(client, email, password) }
        check(result.ok) { result.reason }
        Accounts.register(slot, result.email, result.role)
        Accounts.switchTo(slot)
        return client
    }

    /**
     * Runs what a test without a compose rule left posted on the main looper, before Robolectric
     * clears it. Compose posts its snapshot notifications there once; a post dropped unrun would
     * leave every later UI test in the JVM waiting for idle. Call it after each such test.
     */
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Runs [block] with the default time zone set to one where it is now about 12:00. */
    fun <T> atNoon(block: () -> T): T {
        val zone = TimeZone.getDefault()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val utcMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
        TimeZone.setDefault(SimpleTimeZone(((720 - utcMinutes + 1440) % 1440) * 60_000, "noon"))
        try {
            return block()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Launches MainActivity; appRule closes it after the test. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))).also { launched += it }

    /** Closes what the test launched, so no activity is left for the next test. */
    fun closeLaunched() {
        launched.forEach { runCatching { it.close() } }
        launched.clear()
    }
}

/**
 * The rule every app test uses. Its effects run on a StandardTestDispatcher, so a coroutine that a
 * network reply resumes continues on the main thread, as on a device, rather than on the reply's
 * thread (the default unconfined test dispatcher would do that).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher()).let { inner ->
    // After the test, its activities close and what is left posted runs (see TestApp.settle); it
    // runs once more after the rule's own teardown, which cancels the test's coroutines.
    object : ComposeTestRule by inner {
        override fun apply(base: Statement, description: Description): Statement {
            val test = inner.apply(
                object : Statement() {
                    override fun evaluate() = try { base.evaluate() } finally { TestApp.closeLaunched(); TestApp.settle() }
                },
                description,
            )
            return object : Statement() {
                override fun evaluate() = try { test.evaluate() } finally { TestApp.settle() }
            }
        }
    }
}

/** Ana signed in (a stored session) on a fresh backend, the app launched on her Inbox. */
fun ComposeTestRule.openInbox(): StubBackend {
    val backend = TestApp.fresh()
    TestApp.signIn()
    TestApp.launch()
    waitForText("Lunch on Friday")
    return backend
}

/** Waits, idling the main looper, until [text] shows (or [count] nodes with it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, count: Int = 1, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size >= count }

fun ComposeTestRule.waitForGone(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
