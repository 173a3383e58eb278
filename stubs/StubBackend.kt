/*
 * A stand-in for the mail backend (Supabase auth + the mail site's server functions), used by the
 * tests and the start launcher. It serves on 127.0.0.1 with the JDK's HttpServer and keeps users,
 * tokens and mailboxes in memory, loaded from a seed JSON file. Auth endpoints speak plain JSON;
 * server functions under /_serverFn/<id> speak the app's Seroval encoding. One lock guards all
 * state, so handlers and the test helpers (mailbox, deliver, expireTokens) can run from any thread.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.stubs

import app.ixverix.fudwgzw95qz4eut6nvt88.data.Backend.Fn
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Seroval
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

/** In-memory mail backend; see the file header. Create it with [start], end it with [stop]. */
class StubBackend private constructor(seed: JsonObject, private val tokenLifetimeSeconds: Long) {

    /** A stored attachment; bytes are the raw file content. */
    @Suppress("ArrayInDataClass")
    data class Attachment(val name: String, val type: String, val bytes: ByteArray)

    /** One message in a user's mailbox; folder is a label such as "Inbox" or "Trash". */
    data class Message(
        val uid: Long,
        var folder: String,
        val fromName: String,
        val fromEmail: String,
        val to: String,
        val cc: String,
        val subject: String,
        val text: String,
        val html: String?,
        val date: String,
        var unread: Boolean,
        var star: Boolean,
        val messageId: String,
        val attachments: List<Attachment> = emptyList(),
        // Base64 of the signature image that came with a send, else null.
        val signatureImage: String? = null,
    )

    private class User(
        val email: String,
        val name: String,
        val password: String,
        val mailboxPassword: String?,
        val role: String,
        val access: Boolean,
    )

    private class Token(val user: User, var expiresAt: Long, val refresh: String)

    private val lock = Any()
    private val users = mutableMapOf<String, User>()                 // lowercase email -> user
    private val boxes = mutableMapOf<String, MutableList<Message>>() // lowercase email -> messages
    private val lastUid = mutableMapOf<String, Long>()
    private val tokens = mutableMapOf<String, Token>()               // access token -> token
    private val refreshes = mutableMapOf<String, String>()           // refresh token -> access token
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base address, e.g. "http://127.0.0.1:41234". */
    val url: String = "http://127.0.0.1:${server.address.port}"

    init {
        (seed["users"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            val email = o.s("email").lowercase()
            users[email] = User(
                email = email,
                name = o.s("name").ifEmpty { email.substringBefore("@") },
                password = o.s("password"),
                mailboxPassword = (o["mailboxPassword"] as? JsonPrimitive)?.contentOrNull,
                role = o.s("role").ifEmpty { "mailbox" },
                access = (o["access"] as? JsonPrimitive)?.booleanOrNull ?: true,
            )
        }
        (seed["messages"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            val atts = (o["attachments"] as? JsonArray)?.map {
                val a = it.jsonObject
                Attachment(a.s("name"), a.s("type"), a.s("text").toByteArray())
            } ?: emptyList()
            val owner = o.s("owner")
            store(owner, Message(
                uid = nextUid(owner),
                folder = o.s("folder").ifEmpty { "Inbox" },
                fromName = o.s("fromName"),
                fromEmail = o.s("fromEmail"),
                to = o.s("to"),
                cc = o.s("cc"),
                subject = o.s("subject"),
                text = o.s("text"),
                html = (o["html"] as? JsonPrimitive)?.contentOrNull,
                date = o.s("date"),
                unread = (o["unread"] as? JsonPrimitive)?.booleanOrNull ?: false,
                star = (o["star"] as? JsonPrimitive)?.booleanOrNull ?: false,
                messageId = newMessageId(),
                attachments = atts,
            ))
        }
        server.createContext("/") { ex ->
            try {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val (status, out) = synchronized(lock) { route(ex, body) }
                val bytes = out?.toByteArray() ?: ByteArray(0)
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            } catch (_: Throwable) {
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    companion object {
        /** Loads the seed and starts serving on a free port of 127.0.0.1. */
        fun start(seed: File = File("stubs/seed.json"), tokenLifetimeSeconds: Long = 3600): StubBackend =
            StubBackend(Json.parseToJsonElement(seed.readText()).jsonObject, tokenLifetimeSeconds)

        private val isoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        private val labels = listOf("Inbox", "Sent", "Drafts", "Archive", "Spam", "Trash")

        private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
    }

    fun stop() = server.stop(0)

    /** Copies of every message of that user, all folders. */
    fun mailbox(email: String): List<Message> =
        synchronized(lock) { boxes[email.lowercase()].orEmpty().map { it.copy() } }

    /** Puts a new unread message in that user's Inbox and returns a copy of it. */
    fun deliver(to: String, from: String, subject: String, text: String): Message = synchronized(lock) {
        val m = Message(
            uid = nextUid(to), folder = "Inbox",
            fromName = users[from.lowercase()]?.name ?: from.substringBefore("@"), fromEmail = from,
            to = to, cc = "", subject = subject, text = text, html = null, date = now(),
            unread = true, star = false, messageId = newMessageId(),
        )
        store(to, m)
        m.copy()
    }

    /** Marks every issued access token expired; refresh tokens stay valid. */
    fun expireTokens() = synchronized(lock) { tokens.values.forEach { it.expiresAt = 0 } }

    // ── Routing ──────────────────────────────────────────────────────

    // Returns status and body (null for no body).
    private fun route(ex: HttpExchange, body: String): Pair<Int, String?> {
        val path = ex.requestURI.path
        return when {
            path.startsWith("/_serverFn/") -> serverFn(ex, path.removePrefix("/_serverFn/"), body)
            path == "/auth/v1/token" && ex.requestMethod == "POST" -> token(ex, body)
            path == "/auth/v1/logout" && ex.requestMethod == "POST" -> {
                bearer(ex)?.let { at -> tokens.remove(at)?.let { refreshes.remove(it.refresh) } }
                204 to null
            }
            else -> 404 to """{"error":"not_found"}"""
        }
    }

    private fun token(ex: HttpExchange, body: String): Pair<Int, String?> {
        val grant = (ex.requestURI.rawQuery ?: "").split("&")
            .firstOrNull { it.startsWith("grant_type=") }?.substringAfter("=")
        val o = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        fun denied(text: String) =
            400 to """{"error":"invalid_grant","error_description":"$text"}"""
        return when (grant) {
            "password" -> {
                val u = users[o.s("email").trim().lowercase()]
                if (u == null || u.password != o.s("password")) denied("Invalid login credentials")
                else 200 to issue(u)
            }
            "refresh_token" -> {
                // The old refresh token is consumed; its access token lives until it expires.
                val at = refreshes.remove(o.s("refresh_token"))
                val u = at?.let { tokens[it]?.user }
                if (u == null) denied("Invalid Refresh Token") else 200 to issue(u)
            }
            else -> 400 to """{"error":"unsupported_grant_type"}"""
        }
    }

    private fun issue(u: User): String {
        // Access tokens here are random UUIDs, while Supabase issues signed JWTs that carry the
        // user's claims.
        val at = UUID.randomUUID().toString()
        val rt = UUID.randomUUID().toString()
        val exp = Instant.now().epochSecond + tokenLifetimeSeconds
        tokens[at] = Token(u, exp, rt)
        refreshes[rt] = at
        // This reply has no user object, unlike Supabase's token reply, which returns the
        // signed-in user next to the tokens.
        return buildJsonObject {
            put("access_token", at)
            put("token_type", "bearer")
            put("expires_in", tokenLifetimeSeconds)
            put("expires_at", exp)
            put("refresh_token", rt)
        }.toString()
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    // ── Server functions ─────────────────────────────────────────────

    private fun serverFn(ex: HttpExchange, id: String, body: String): Pair<Int, String?> {
        var d = runCatching { Seroval.decode(Json.parseToJsonElement(body)) }.getOrNull() as? Map<*, *> ?: emptyMap<String, Any?>()
        // Tolerates a {data, context} wrapper around the payload.
        if (d.isNotEmpty() && d.keys.all { it == "data" || it == "context" }) d = d["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
        if (id == Fn.ATRIOMAIL_SIGN_IN) {
            val u = users[d.str("email").trim().lowercase()]
            val ok = u != null && u.role == "mailbox" && u.mailboxPassword != null && u.mailboxPassword == d.str("password")
            return reply(if (ok) mapOf("ok" to true) else mapOf("ok" to false, "reason" to "Invalid email or password."))
        }
        val known = setOf(Fn.VERIFY_MAIL_ACCESS, Fn.LIST_MAIL, Fn.GET_MAIL, Fn.GET_ATTACHMENT, Fn.UPDATE_MAIL, Fn.SEND_MAIL)
        if (id !in known) return 404 to Seroval.encodeRoot(mapOf("ok" to false, "reason" to "Not found"))
        val t = bearer(ex)?.let { tokens[it] }
        if (t == null || t.expiresAt <= Instant.now().epochSecond) {
            return 401 to Seroval.encodeRoot(mapOf("ok" to false, "reason" to "Unauthorized"))
        }
        val u = t.user
        if (id == Fn.VERIFY_MAIL_ACCESS) {
            return reply(
                if (u.access) mapOf("ok" to true, "role" to u.role, "email" to u.email)
                else mapOf("ok" to false, "reason" to "This account has no mailbox access."),
            )
        }
        if (!u.access || u.role != "mailbox" || u.mailboxPassword == null || u.mailboxPassword != d.str("password")) {
            return fail("Incorrect mailbox password.", auth = true)
        }
        val box = boxes.getOrPut(u.email) { mutableListOf() }
        if (id == Fn.SEND_MAIL) return send(u, d)
        if (id == Fn.LIST_MAIL) return list(box, d)
        val m = box.firstOrNull { it.uid == d.num("uid") } ?: return fail("Message not found.")
        return when (id) {
            Fn.GET_MAIL -> {
                m.unread = false
                ok(mapOf(
                    "uid" to m.uid, "fromName" to m.fromName, "fromEmail" to m.fromEmail,
                    "to" to m.to, "cc" to m.cc, "subject" to m.subject, "date" to m.date,
                    "star" to m.star, "html" to m.html, "text" to m.text, "messageId" to m.messageId,
                    "attachments" to m.attachments.mapIndexed { i, a ->
                        mapOf("index" to i, "name" to a.name, "size" to a.bytes.size, "type" to a.type)
                    },
                ))
            }
            Fn.GET_ATTACHMENT -> {
                val a = m.attachments.getOrNull(d.num("index").toInt()) ?: return fail("Attachment not found.")
                ok(mapOf("name" to a.name, "type" to a.type, "base64" to Base64.getEncoder().encodeToString(a.bytes)))
            }
            else -> update(box, m, d)
        }
    }

    private fun list(box: List<Message>, d: Map<*, *>): Pair<Int, String?> {
        val folder = d.str("folder").ifEmpty { "Inbox" }
        val limit = (d["limit"] as? Number)?.toInt() ?: 50
        val picked = if (folder == "Starred") box.filter { it.star && it.folder != "Trash" }
        else box.filter { it.folder == folder }
        val items = picked.sortedByDescending { runCatching { Instant.parse(it.date) }.getOrDefault(Instant.EPOCH) }
            .take(limit)
            .map {
                mapOf(
                    "uid" to it.uid, "fromName" to it.fromName, "fromEmail" to it.fromEmail,
                    "to" to it.to, "subject" to it.subject,
                    "preview" to it.text.replace(Regex("\\s+"), " ").trim().take(100),
                    "date" to it.date, "unread" to it.unread, "star" to it.star,
                    "hasFiles" to it.attachments.isNotEmpty(),
                )
            }
        val inboxUnread = box.count { it.folder == "Inbox" && it.unread }
        return ok(mapOf("items" to items, "counts" to mapOf("Inbox" to inboxUnread)))
    }

    private fun update(box: MutableList<Message>, m: Message, d: Map<*, *>): Pair<Int, String?> {
        when (d.str("action")) {
            "read" -> m.unread = false
            "unread" -> m.unread = true
            "star" -> m.star = true
            "unstar" -> m.star = false
            "move" -> m.folder = d.str("to").takeIf { it in labels } ?: return fail("Unknown folder.")
            // Trash first; a message already in Trash is removed for good.
            "delete" -> if (m.folder == "Trash") box.remove(m) else { m.folder = "Trash" }
            else -> return fail("Unknown action.")
        }
        return ok(emptyMap<String, Any?>())
    }

    private fun send(u: User, d: Map<*, *>): Pair<Int, String?> {
        val to = (d["to"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it.isNotBlank() }
        val cc = (d["cc"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it.isNotBlank() }
        if (to.isEmpty()) return fail("Add at least one recipient.")
        val atts = (d["attachments"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
            // The MIME decoder skips the line breaks Android's Base64.DEFAULT puts in.
            Attachment(it.str("name"), it.str("mimeType"), Base64.getMimeDecoder().decode(it.str("base64")))
        }
        val copy = Message(
            uid = 0, folder = "Sent", fromName = u.name, fromEmail = u.email,
            to = to.joinToString(", "), cc = cc.joinToString(", "),
            subject = d.str("subject"), text = d.str("body"), html = d["html"] as? String,
            date = now(), unread = false, star = false, messageId = newMessageId(), attachments = atts,
            signatureImage = (d["signatureImage"] as? Map<*, *>)?.get("base64") as? String,
        )
        store(u.email, copy.copy(uid = nextUid(u.email)))
        (to + cc).map { it.lowercase() }.distinct()
            .filter { users[it]?.let { r -> r.role == "mailbox" && r.mailboxPassword != null } == true }
            .forEach { store(it, copy.copy(uid = nextUid(it), folder = "Inbox", unread = true)) }
        return ok(null)
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private fun store(owner: String, m: Message) {
        boxes.getOrPut(owner.lowercase()) { mutableListOf() } += m
    }

    private fun nextUid(owner: String): Long {
        val uid = (lastUid[owner.lowercase()] ?: 0L) + 1
        lastUid[owner.lowercase()] = uid
        return uid
    }

    private fun newMessageId() = "<${UUID.randomUUID()}@stub.local>"

    private fun now(): String = isoDate.format(Instant.now())

    private fun reply(map: Map<String, Any?>): Pair<Int, String?> = 200 to Seroval.encodeRoot(map)

    private fun ok(data: Any?) = reply(mapOf("ok" to true, "data" to data))

    private fun fail(reason: String, auth: Boolean = false) =
        reply(mapOf("ok" to false, "reason" to reason, "auth" to auth))

    private fun Map<*, *>.str(key: String) = this[key] as? String ?: ""

    // Seroval numbers arrive as Double; a missing one reads as -1.
    private fun Map<*, *>.num(key: String) = (this[key] as? Number)?.toLong() ?: -1L
}

