/*
 * MailStore rules against the stand-in backend: quickAct patches the list and the server and keeps
 * the unread count, rolls back on a failed call, and send refuses drafts past its limits before
 * any network call.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession.Role
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailStoreRulesTest {
    @After fun settle() = TestApp.settle()

    /**
     * Builds a store with Ana's session and the mailbox password her sign-in kept; an empty
     * password would fail the stub's mailbox check.
     */
    private fun store(): MailStore {
        val client = TestApp.signIn()
        return MailStore(client).apply {
            session = MailSession(TestApp.ANA, "Ana Lima", Role.MAILBOX)
            password = client.mailboxPassword ?: ""
        }
    }

    @Test fun quickActPatchesListServerAndUnread() = runBlocking<Unit> {
        val backend = TestApp.fresh()
        val s = store()
        // After load the items come in uid order 1 to 6, so items[4] is uid 5 and items[1] is uid
        // 2.
        s.load()
        assertEquals(3, s.unread)
        // A null result means success; the star then shows both in the list and on the server's
        // copy.
        assertNull(s.quickAct(s.items[4], MailAction.Star))
        assertTrue(s.items[4].star)
        assertTrue(backend.mailbox(TestApp.ANA).first { it.uid == 5L }.star)

        // A success with a notice returns that text; deleting uid 2, which was unread, removes it
        // from the list and lowers unread from 3 to 2.
        assertEquals("Moved to Trash", s.quickAct(s.items[1], MailAction.Delete))
        assertEquals(listOf(1L, 3L, 4L, 5L, 6L), s.items.map { it.uid })
        assertEquals(2, s.unread)
        assertEquals("Trash", backend.mailbox(TestApp.ANA).first { it.uid == 2L }.folder)
    }

    @Test fun quickActRollsBackWhenTheCallFails() = runBlocking<Unit> {
        TestApp.fresh()
        val s = store()
        s.load()
        // A wrong mailbox password makes the stub fail every later mail call with "Incorrect
        // mailbox password.".
        s.password = "wrong"
        val before = s.items.toList()
        assertEquals("Incorrect mailbox password.", s.quickAct(before[1], MailAction.Delete))
        // The local change is undone: the list and the unread count match the state from before
        // the call.
        assertEquals(before, s.items.toList())
        assertEquals(3, s.unread)
        assertEquals("Incorrect mailbox password.", s.quickAct(before[4], MailAction.Star))
        assertEquals(before, s.items.toList())
    }

    @Test fun sendLimitsRefuseBeforeAnyNetworkCall() = runBlocking<Unit> {
        val backend = TestApp.fresh()
        val s = store()
        // The server is stopped first, so a draft that reached the network would report
        // UNAVAILABLE; getting the limit texts instead shows the checks ran locally.
        backend.stop()
        // The attachments have no content; only the size field matters to these checks.
        fun files(vararg sizes: Long) = sizes.map { OutAttachment("f", "text/plain", "", it) }
        // Blank parts and separators alone count as no recipient.
        assertEquals("Add at least one recipient.", s.send(Draft(to = " , ;")))
        assertEquals("You can attach up to 5 files.", s.send(Draft(to = "b@x", attachments = files(1, 1, 1, 1, 1, 1))))
        assertEquals(
            "One of the attachments is too large (max 8 MB per file).",
            s.send(Draft(to = "b@x", attachments = files(8_388_609))),
        )
        // Each 6,000,000-byte file passes alone, but together they pass 10,485,760; the last draft
        // sums 8,388,608+1+1+1+2,097,149 = 10,485,760 over five files, each limit met exactly.
        assertEquals(
            "Attachments are too large (10 MB in total).",
            s.send(Draft(to = "b@x", attachments = files(6_000_000, 6_000_000))),
        )
        // At every limit exactly, the draft gets past the checks to the (stopped) server.
        assertEquals(
            MailAccess.UNAVAILABLE,
            s.send(Draft(to = "b@x", attachments = files(8_388_608, 1, 1, 1, 2_097_149))),
        )
    }
}
