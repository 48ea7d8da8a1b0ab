package com.galvalia.stk.license

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * This device's offline-unlock key: random bytes made once and kept in their own prefs file
 * (never in the cloud backup). Licence calls send it as `uk`; once the server answers with the
 * fingerprint of the key it stored, [ready] says the server holds this very key.
 */
class OfflineUnlock(context: Context, private val deviceId: String) {
    private val sp = context.applicationContext.getSharedPreferences("lic_unlock", Context.MODE_PRIVATE)

    val keyBase64: String = sp.getString("key", null)
        ?: Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
            .also { sp.edit().putString("key", it).apply() }

    /** Lower-hex SHA-256 of "deviceId|keyBase64", the form the server reports back. */
    private val fingerprint: String = MessageDigest.getInstance("SHA-256")
        .digest("$deviceId|$keyBase64".toByteArray()).joinToString("") { "%02x".format(it) }

    val ready: Boolean get() = sp.getString("server_fp", "").equals(fingerprint, ignoreCase = true)

    fun onServerFingerprint(fp: String) { sp.edit().putString("server_fp", fp.trim()).apply() }
}
