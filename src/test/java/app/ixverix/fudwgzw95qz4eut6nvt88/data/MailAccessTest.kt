/*
 * Sign-in and access check through MailAccess and SupabaseClient against the stand-in backend:
 * roles and the kept mailbox password, refusals and the sign-out they cause, the unavailable path,
 * the token refresh on a 401, and the mailbox password dropped after the boot count changes.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.provider.Settings
import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession.Role
import kotlinx.coroutines.runBlocking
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
class MailAccessTest {
    /**
     * This class has no compose rule, so each test drains the main looper itself when it ends.
     */
    @After fun settle() = TestApp.settle()

    /**
     * Builds a client for the given slot name; the tests give each account it signs in its own
     * slot.
     */
    private fun client(slot: String) = SupabaseClient(TestApp.context, slot)

    @Test fun signInGivesRoleAndKeepsMailboxPassword() = runBlocking<Unit> {
        TestApp.fresh()
        val ana = client("a")
        // The email is padded and mixed-case, yet the expected Result carries TestApp.ANA, so
        // MailAccess trims and lowercases it before use; her sign-in password is then kept as the
        // mailbox password.
        val r = MailAccess.signIn(ana, " Ana@Velora.example ", TestApp.ANA_PW)
        assertEquals(MailAccess.Result(true, Role.MAILBOX, TestApp.ANA), r)
        assertEquals(TestApp.ANA_PW, ana.mailboxPassword)

        val bad = MailAccess.signIn(client("x"), TestApp.ANA, "nope")
        assertFalse(bad.ok)
        assertEquals("Invalid email or password.", bad.reason)

        val admin = client("ad")
        // The admin gets role ADMIN, but no mailbox password is kept for that client.
        assertEquals(Role.ADMIN, MailAccess.signIn(admin, "admin@velora.example", "console-9").role)
        assertNull(admin.mailboxPassword)

        val ben = client("b")
        assertTrue(MailAccess.signIn(ben, TestApp.BEN, TestApp.BEN_PW).ok)
        // Ben's sign-in succeeds, but nothing is kept as a mailbox password; his sign-in password
        // differs from TestApp.BEN_MAILBOX_PW.
        assertNull(ben.mailboxPassword)
    }

    @Test fun checkRefusesGuestAndReportsUnavailable() = runBlocking<Unit> {
        val backend = TestApp.fresh()
        val guest = client("g")
        // The token sign-in on the bare client does not throw; it is the access check that refuses
        // the guest.
        guest.signIn("guest@velora.example", "visitor-3")
        val refusal = MailAccess.Result(false, reason = "This account has no mailbox access.")
        assertEquals(refusal, MailAccess.check(guest))
        assertEquals(refusal, MailAccess.signIn(guest, "guest@velora.example", "visitor-3"))
        // The refusal signs the client out: neither an access token nor a mailbox password
        // remains.
        assertNull(guest.accessToken)
        assertNull(guest.mailboxPassword)

        val ana = TestApp.signIn()
        // With the server gone, check reports MailAccess.UNAVAILABLE as its reason rather than a
        // refusal.
        backend.stop()
        assertEquals(MailAccess.UNAVAILABLE, MailAccess.check(ana).reason)
    }

    @Test fun expiredTokenIsRefreshedAndCallRetried() = runBlocking<Unit> {
        val backend = TestApp.fresh()
        val ana = TestApp.signIn()
        val before = ana.accessToken
        // Every access token now reads as expired while the refresh tokens stay valid, so check
        // can only pass by refreshing after the 401 and retrying.
        backend.expireTokens()
        assertTrue(MailAccess.check(ana).ok)
        // The retried call used a new access token, and the client kept it.
        assertNotEquals(before, ana.accessToken)
    }

    @Test fun mailboxPasswordDroppedAfterBootCountChange() {
        TestApp.fresh()
        val resolver = TestApp.context.contentResolver
        // The mailbox password is tied to the boot_count in Settings.Global, which Robolectric
        // lets the test write directly.
        Settings.Global.putInt(resolver, "boot_count", 4)
        val c = client("a")
        c.mailboxPassword = "x"
        assertEquals("x", c.mailboxPassword)
        Settings.Global.putInt(resolver, "boot_count", 5)
        // Once the count differs from the one stored with the password, the getter gives null.
        assertNull(c.mailboxPassword)
        // Dropped for good, not just hidden while the count differs.
        Settings.Global.putInt(resolver, "boot_count", 4)
        assertNull(c.mailboxPassword)
    }
}
