/*
 * Calls one of the mail site's server functions: posts the Seroval-encoded argument to
 * "<site>/_serverFn/<id>", with a bearer token when one is given, and decodes the Seroval reply.
 * A 401 throws ServerFnException with unauthorized set, any other failed status throws it without;
 * a network failure propagates to the caller. The site is Backend.SITE unless the backend.url
 * setting points elsewhere.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/** Bridge to the mail site's server functions, spoken in Seroval JSON. */
object ServerFn {
    private val http = HttpClient()

    suspend fun call(id: String, data: Any?, token: String? = null): Any? {
        val site = System.getProperty(Backend.URL_PROPERTY) ?: Backend.SITE
        val resp = http.post("$site/_serverFn/$id") {
            contentType(ContentType.Application.Json)
            if (token != null) header("Authorization", "Bearer $token")
            setBody(Seroval.encodeRoot(data))
        }
        val body = resp.bodyAsText()
        // Example: a 401 reply gives ServerFnException("Server function failed: 401 Unauthorized", true).
        if (!resp.status.isSuccess()) {
            throw ServerFnException(
                "Server function failed: ${resp.status}",
                unauthorized = resp.status == HttpStatusCode.Unauthorized,
            )
        }
        return Seroval.decode(Json.parseToJsonElement(body))
    }
}
