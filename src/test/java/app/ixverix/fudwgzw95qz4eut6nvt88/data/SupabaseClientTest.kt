/*
 * The message of a failed token reply: the server's error_description, or "sign-in-failed" when
 * the failure body is not JSON.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import app.ixverix.fudwgzw95qz4eut6nvt88.TestApp
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseClientTest {
    @After fun settle() = TestApp.settle()

    /**
     * Signs in with a wrong password on a new client and returns what it threw, or null if it did
     * not throw.
     */
    private fun signInError(): Throwable? = runBlocking {
        runCatching { SupabaseClient(TestApp.context, "t").signIn(TestApp.ANA, "wrong") }.exceptionOrNull()
    }

    @Test fun failedTokenReplyGivesServerMessageOrFallback() {
        TestApp.fresh()
        val e = signInError()
        assertTrue(e is SupabaseClient.AuthException)
        // The stub's 400 reply carries error_description "Invalid login credentials", and that
        // becomes the message.
        assertEquals("Invalid login credentials", e?.message)

        // A server on a free loopback port answers every request with 500 and a plain-text body
        // that is not JSON.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val b = "upstream down".toByteArray()
            ex.sendResponseHeaders(500, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        try {
            // Sends the next sign-in to this server through the same property that TestApp.fresh
            // sets.
            System.setProperty(Backend.URL_PROPERTY, "http://${server.address.address.hostAddress}:${server.address.port}")
            val plain = signInError()
            assertTrue(plain is SupabaseClient.AuthException)
            assertEquals("sign-in-failed", plain?.message)
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop(0)
        }
    }
}
