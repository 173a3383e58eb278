/*
 * Keeps a Supabase session in private SharedPreferences and talks to its auth endpoints over Ktor.
 * signIn and refresh post to the token endpoint and pass the reply to storeTokens, which saves the
 * tokens. authedCall reads the stored access token, passes it to ServerFn.call, and on an
 * unauthorized error refreshes once and retries. Every preference key goes through k, so instances
 * with different slots keep separate sessions in one file. The mailbox password is saved encrypted
 * by Vault together with the current boot count, and is dropped on the first read after that count
 * changes.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Supabase auth + server-fn bridge. Mailbox password is Vault-encrypted and cleared every boot.
 */
class SupabaseClient(context: Context, private val slot: String = "") {
    /**
     * Thrown by storeTokens with the server's message, or "<what>-failed" when the body has none.
     */
    class AuthException(message: String) : Exception(message)

    private val appContext = context.applicationContext
    private val base = Backend.supabaseUrl
    private val key = Backend.supabaseKey
    private val prefs: SharedPreferences = context.getSharedPreferences("supabase", Context.MODE_PRIVATE)
    private val http = HttpClient()
    private val json = Json {
        ignoreUnknownKeys = true
        // Unknown keys are ignored and missing fields fall back to their defaults, so extra fields
        // in a token reply don't break decoding.
        isLenient = true
        explicitNulls = false
    }

    /**
     * With slot "b", "access_token" becomes "b.access_token"; an empty slot uses the bare name.
     */
    private fun k(name: String) = if (slot.isEmpty()) name else "$slot.$name"

    var accessToken: String?
        get() = prefs.getString(k("access_token"), null)
        set(v) = prefs.edit().putString(k("access_token"), v).apply()
    fun getRefreshToken() = prefs.getString(k("refresh_token"), null)
    fun setRefreshToken(v: String?) = prefs.edit().putString(k("refresh_token"), v).apply()

    // Device boot counter; a stored mailbox password is only valid for the boot it was saved in.
    private fun bootCount(): Int = try {
        Settings.Global.getInt(appContext.contentResolver, "boot_count")
    } catch (_: Exception) {
        // Int.MIN_VALUE is used when the setting can't be read; it is also the default read back
        // for a missing mailbox_boot.
        Int.MIN_VALUE
    }

    var mailboxPassword: String?
        get() = readMailboxPassword()
        set(pw) = writeMailboxPassword(pw)

    private fun readMailboxPassword(): String? {
        val enc = prefs.getString(k("mailbox_pw"), null) ?: return null
        // A saved boot number that differs from the current one means the device has rebooted, so
        // both keys are removed and no password is returned.
        if (prefs.getInt(k("mailbox_boot"), Int.MIN_VALUE) != bootCount()) {
            prefs.edit().remove(k("mailbox_pw")).remove(k("mailbox_boot")).apply()
            return null
        }
        return Vault.decrypt(enc)
    }

    private fun writeMailboxPassword(pw: String?) {
        val enc = pw?.let { Vault.encrypt(it) }
        prefs.edit().apply {
            // A null password clears both keys, so no boot number is left without a password.
            if (enc == null) remove(k("mailbox_pw")).remove(k("mailbox_boot"))
            else {
                putString(k("mailbox_pw"), enc)
                putInt(k("mailbox_boot"), bootCount())
            }
        }.apply()
    }

    @Serializable
    data class TokenResponse(
        val access_token: String,
        val refresh_token: String? = null,
        val expires_at: Long? = null
    )

    @Serializable
    private data class SignInBody(val email: String, val password: String)

    @Serializable
    private data class RefreshBody(val refresh_token: String)

    suspend fun signIn(email: String, password: String): TokenResponse {
        val resp = http.post("$base/auth/v1/token?grant_type=password") {
            contentType(ContentType.Application.Json)
            header("apikey", key)
            setBody(json.encodeToString(SignInBody(email, password)))
        }
        return storeTokens(resp, "sign-in")
    }

    suspend fun refresh(): Boolean {
        // Returns false without any network call when there is no stored refresh token.
        val rt = getRefreshToken() ?: return false
        return try {
            val resp = http.post("$base/auth/v1/token?grant_type=refresh_token") {
                contentType(ContentType.Application.Json)
                header("apikey", key)
                setBody(json.encodeToString(RefreshBody(rt)))
            }
            storeTokens(resp, "refresh")
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("SupabaseClient", "refresh failed", e)
            false
        }
    }

    private suspend fun storeTokens(resp: HttpResponse, what: String): TokenResponse {
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            Log.e("SupabaseClient", "$what failed ${resp.status}: $body")
            // For a body such as {"error":"invalid_grant"} on sign-in, the message is
            // "invalid_grant"; a body that isn't JSON gives "sign-in-failed".
            throw AuthException(decodeMessage(body) ?: "$what-failed")
        }
        val t = json.decodeFromString<TokenResponse>(body)
        accessToken = t.access_token
        // The old refresh token is kept when the reply has none.
        if (t.refresh_token != null) setRefreshToken(t.refresh_token)
        return t
    }

    // Revokes the session server-side, then clears the local tokens.
    suspend fun signOut() {
        accessToken?.let { at ->
            try {
                http.post("$base/auth/v1/logout") {
                    header("Authorization", "Bearer $at")
                    header("apikey", key)
                }
            } catch (_: Exception) { /* local cleanup below must run regardless */ }
        }
        // forget runs even when there is no access token or the logout request fails.
        forget()
    }

    fun forget() {
        accessToken = null
        setRefreshToken(null)
        mailboxPassword = null
    }

    suspend fun authedCall(id: String, data: Map<String, Any?>?): Any? {
        val token = accessToken ?: throw ServerFnException("Please sign in.", true)
        return try {
            ServerFn.call(id, data, token)
        } catch (e: ServerFnException) {
            // Only unauthorized errors lead to a refresh; all others go straight to the caller.
            if (!e.unauthorized) throw e
            if (!refresh()) throw e
            // The call is retried once with the newly stored token; a second failure is not caught
            // here.
            ServerFn.call(id, data, accessToken)
        }
    }

    private fun decodeMessage(body: String): String? = try {
        val obj = json.parseToJsonElement(body) as? JsonObject
        // The first key in this order that holds a primitive wins, so error_description takes
        // precedence over error when both are present.
        listOf("error_description", "msg", "message", "error")
            .firstNotNullOfOrNull { (obj?.get(it) as? JsonPrimitive)?.content }
    } catch (_: Exception) { null }
}
