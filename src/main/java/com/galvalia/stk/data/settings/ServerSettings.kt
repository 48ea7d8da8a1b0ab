/*
 * Holds the gateway connection settings as Compose state backed by the "server" SharedPreferences
 * file, using BuildConfig defaults until a value is saved. Each public property reads and writes
 * through a Field. A Field's setter updates the state first and then queues the prefs write with
 * apply, so screens recompose at once. The fingerprint digests the five connection strings, but
 * not the demo flag, into 16 hex characters.
 */
package com.galvalia.stk.data.settings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.stk.BuildConfig
import java.security.MessageDigest

/**
 * Connection to the accounting gateway. Kept in its own prefs file "server", which the cloud
 * settings backup does not include.
 */
class ServerSettings(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("server", Context.MODE_PRIVATE)

    /**
     * A Boolean default selects getBoolean and putBoolean. Any other default is read with
     * getString and written with toString, so stored values come back as strings.
     */
    private inner class Field<T>(private val key: String, def: T) {
        @Suppress("UNCHECKED_CAST")
        var value by mutableStateOf(
            when (def) {
                is Boolean -> sp.getBoolean(key, def) as T
                else -> (sp.getString(key, null) ?: def) as T
            }
        )
        fun set(v: T) {
            value = v
            // Booleans keep their stored type here, so the getBoolean in the initializer can read
            // them back.
            sp.edit().apply { if (v is Boolean) putBoolean(key, v) else putString(key, v.toString()) }.apply()
        }
    }

    private val demo = Field("demo_mode", BuildConfig.DEMO_MODE)
    private val hostField = Field("host", BuildConfig.API_BASE_URL)
    private val book = Field("account_book_id", BuildConfig.GATEWAY_BOOK_ID)
    private val id = Field("client_id", BuildConfig.GATEWAY_CLIENT_ID)
    private val secret = Field("client_secret", BuildConfig.GATEWAY_CLIENT_SECRET)
    private val token = Field("token", BuildConfig.GATEWAY_TOKEN)

    var demoMode: Boolean get() = demo.value; set(v) = demo.set(v)
    /**
     * Host, book and client id are trimmed before saving; the client secret is stored exactly as
     * given.
     */
    var host: String get() = hostField.value; set(v) = hostField.set(v.trim())
    var accountBookId: String get() = book.value; set(v) = book.set(v.trim())
    var clientId: String get() = id.value; set(v) = id.set(v.trim())
    var clientSecret: String get() = secret.value; set(v) = secret.set(v)
    /** A fixed access token, used instead of the client credentials when set. */
    var gatewayToken: String get() = token.value; set(v) = token.set(v.trim())

    /** Changes whenever any connection field changes. */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(listOf(host, accountBookId, clientId, clientSecret, gatewayToken).joinToString("\u0000").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
}
