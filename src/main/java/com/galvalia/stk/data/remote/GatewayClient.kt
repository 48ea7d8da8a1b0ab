package com.galvalia.stk.data.remote

import com.galvalia.stk.data.repo.ApiException
import com.galvalia.stk.data.session.SessionStore
import com.galvalia.stk.data.settings.ServerSettings
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking client of the accounting gateway's REST API for the account book in [settings].
 * URL layout under `{host}/{book}/`: `token`, `{entity}`, `{entity}/{id}`,
 * `{entity}/{id}/{action}` and `services/{name}`. The gateway's own token comes from the
 * ServerSettings credentials (or their fixed token); a 401 on a call made with a token calls
 * [onUnauthorized], while a refused token request comes back as the gateway's message.
 * Errors are [ApiException]s with the server's message and the HTTP code.
 */
class GatewayClient(
    private val settings: ServerSettings,
    @Suppress("unused") private val session: SessionStore,
    private val onUnauthorized: () -> Unit,
) {
    private val base: HttpUrl
    private val json = ApiClient.json
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    @Volatile private var token: String = settings.gatewayToken

    init {
        val book = settings.accountBookId.trim()
        require(book.isNotEmpty()) { "No account book" }
        base = settings.host.trim().trimEnd('/').toHttpUrlOrNull()
            ?.newBuilder()?.addPathSegment(book)?.build()
            ?: throw IllegalArgumentException("Invalid server address: ${settings.host}")
    }

    /** Signs [user] in against the gateway. */
    fun login(user: String, pw: String): TokenResponse = tokenCall(
        FormBody.Builder().add("grant_type", "password").add("username", user).add("password", pw)
            .add("client_id", settings.clientId).add("client_secret", settings.clientSecret).build()
    )

    fun get(entity: String, id: String? = null, query: Map<String, String> = emptyMap()): JsonElement =
        send("GET", url(listOfNotNull(entity, id), query), null)

    fun service(name: String, params: Map<String, String>): JsonElement =
        send("POST", url(listOf("services", name)), JsonObject(params.mapValues { JsonPrimitive(it.value) }))

    fun action(entity: String, id: String, action: String): JsonElement =
        send("POST", url(listOf(entity, id, action)), JsonObject(emptyMap()))

    fun post(entity: String, body: JsonObject): JsonElement = send("POST", url(listOf(entity)), body)

    fun patch(entity: String, id: String, body: JsonObject): JsonElement = send("PATCH", url(listOf(entity, id)), body)

    fun delete(entity: String, id: String): JsonElement = send("DELETE", url(listOf(entity, id)), null)

    private fun url(path: List<String>, query: Map<String, String> = emptyMap()): HttpUrl =
        base.newBuilder().apply {
            path.forEach { addPathSegment(it) }
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

    /** The client-credentials token, fetched once and again after a 401. */
    private fun bearer(): String {
        if (token.isEmpty()) token = tokenCall(
            FormBody.Builder().add("grant_type", "client_credentials")
                .add("client_id", settings.clientId).add("client_secret", settings.clientSecret).build()
        ).accessToken
        return token
    }

    private fun tokenCall(form: RequestBody): TokenResponse {
        val text = execute(Request.Builder().url(url(listOf("token"))).post(form).build())
        return json.decodeFromString(TokenResponse.serializer(), text)
    }

    private fun send(method: String, url: HttpUrl, body: JsonObject?): JsonElement {
        val rb = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = { Request.Builder().url(url).header("Authorization", "Bearer " + bearer()).method(method, rb).build() }
        val text = try {
            try {
                execute(req())
            } catch (e: ApiException) {
                // A stale token is dropped and fetched once more before the session is ended.
                if (e.httpCode != 401 || settings.gatewayToken.isNotEmpty()) throw e
                token = ""
                execute(req())
            }
        } catch (e: ApiException) {
            if (e.httpCode == 401 && token.isNotEmpty()) onUnauthorized()
            throw e
        }
        return if (text.isBlank()) JsonNull else json.parseToJsonElement(text)
    }

    private fun execute(req: Request): String = http.newCall(req).execute().use { r ->
        val text = r.body?.string().orEmpty()
        if (r.isSuccessful) return text
        throw ApiException(messageOf(text).ifBlank { "HTTP ${r.code}" }, r.code)
    }

    /** The server's message: `message`, `error_description` or `error` of a JSON body, else the text. */
    private fun messageOf(text: String): String {
        val o = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return text.take(300)
        return listOf("message", "error_description", "error")
            .firstNotNullOfOrNull { k -> (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } }
            .orEmpty()
    }
}
