/*
 * Rules of the local stores: AppPrefs quiet-hours windows and recent searches, the Accounts add
 * flow, MailSignature's styled HTML body, and DraftBox save/load/clear.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.util.Base64
import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession.Role
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsRulesTest {
    @After fun settle() = TestApp.settle()

    /**
     * Sets a quiet window in minutes of the day, from start to end, and reports whether it covers
     * the current time.
     */
    private fun quiet(start: Int, end: Int, on: Boolean = true): Boolean {
        AppPrefs.updateQuietHours(on, start, end)
        return AppPrefs.quietHoursActiveNow()
    }

    @Test fun quietHoursWindows() {
        TestApp.fresh()
        // At about 12:00, fixed windows give fixed answers.
        TestApp.atNoon {
            // With the feature off, even the 10:00 to 14:00 window around noon gives false.
            assertFalse(quiet(600, 840, on = false))
            assertTrue(quiet(600, 840))
            // 780..900 is 13:00 to 15:00, which starts after noon.
            assertFalse(quiet(780, 900))
            // 660..60 has its start after its end, so it wraps past midnight: 11:00 to 01:00,
            // which covers noon.
            assertTrue(quiet(660, 60))
            // 1000..800 wraps from 16:40 to 13:20 the next day, so it covers noon.
            assertTrue(quiet(1000, 800))
            // 1320..420 is the overnight 22:00 to 07:00, which misses noon.
            assertFalse(quiet(1320, 420))
            // Equal start and end count as quiet all day.
            assertTrue(quiet(300, 300))
        }
    }

    @Test fun recentSearchesCappedDedupedNewestFirst() {
        TestApp.fresh()
        (1..9).forEach { AppPrefs.addRecent("q$it") }
        // Trimmed and matched without case, " Q5 " replaces q5 and moves to the front; q1 was
        // already dropped, since the list holds eight.
        AppPrefs.addRecent("  Q5 ")
        // A blank query is not stored.
        AppPrefs.addRecent("   ")
        assertEquals(listOf("Q5", "q9", "q8", "q7", "q6", "q4", "q3", "q2"), AppPrefs.recentSearches.toList())
    }

    @Test fun addAccountFlow() {
        TestApp.fresh()
        Accounts.register("s1", "ana@x", Role.MAILBOX)
        Accounts.register("s2", "ben@x", Role.MAILBOX)
        Accounts.switchTo("s2")
        // beginAdd switches to a new, empty slot and remembers s2 so a cancel can return there.
        Accounts.beginAdd()
        val added = Accounts.active
        assertNotEquals("s2", added)
        // While no account is registered in the new slot, the add can still be cancelled.
        assertTrue(Accounts.canCancelAdd(added))
        Accounts.cancelAdd()
        assertEquals("s2", Accounts.active)

        Accounts.beginAdd()
        val slot = Accounts.active
        // Registering the new slot ends the add, and the email is stored lowercased.
        Accounts.register(slot, "New@Velora.Example", Role.MAILBOX)
        assertEquals("new@velora.example", Accounts.find(slot)?.email)
        assertFalse(Accounts.canCancelAdd(slot))
        // The add has ended: there is no remembered slot, so cancel falls back to the first.
        Accounts.cancelAdd()
        assertEquals("s1", Accounts.active)
    }

    @Test fun signatureHtml() {
        TestApp.fresh()
        val sig = "Ana <Lima> & Co"
        // With only the signature text set, buildHtml gives null for this body.
        AppPrefs.updateSignature(sig)
        assertNull(MailSignature.buildHtml("hi"))
        AppPrefs.updateSigColor("#15803D")
        // The plain "-- " block is replaced by the coloured, escaped signature; the text after it
        // is kept, escaped, in its own pre-wrap div.
        val (html, image) = MailSignature.buildHtml("\n\n-- \n$sig\nSee <b> & c")!!
        assertNull(image)
        assertTrue(html.contains("pre-wrap\">\nSee &lt;b&gt; &amp; c</div>"))
        assertTrue(html.contains("color:#15803D;\">Ana &lt;Lima&gt; &amp; Co</div>"))
        // Split into two pieces means "Lima" occurs once, so the plain copy of the signature did
        // not survive next to the styled one.
        assertEquals(1, html.split("Lima").size - 1)
        // Text written above the plain block keeps its place, and the signature shows once.
        val typed = MailSignature.buildHtml("Hello\n\n-- \n$sig")!!.first
        assertTrue(typed.contains("pre-wrap\">Hello</div>"))
        assertEquals(1, typed.split("Lima").size - 1)
    }

    @Test fun draftSurvivesSaveLoadAndClear() {
        TestApp.fresh()
        fun att(name: String, mime: String, bytes: ByteArray) =
            OutAttachment(name, mime, Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong())
        // The second attachment holds all 256 byte values, so save and load must carry binary
        // content unchanged.
        val d = Draft(
            to = "b@x", subject = "Plan", body = "Hi", inReplyTo = "<m1>",
            attachments = listOf(
                att("a.txt", "text/plain", "alpha".toByteArray()),
                att("b.bin", "application/octet-stream", ByteArray(256) { it.toByte() }),
            ),
        )
        // Keys match without case: the draft is saved under "Ana@X" and read back under "ana@x".
        DraftBox.save("Ana@X", d)
        assertEquals(d, DraftBox.load("ana@x"))
        // A draft whose only content is a blank body does not overwrite the stored one.
        DraftBox.save("ana@x", Draft(body = "  "))
        assertEquals(d, DraftBox.load("ana@x"))
        DraftBox.clear("ana@x")
        assertNull(DraftBox.load("ana@x"))
    }
}
