package com.galvalia.stk.cloud

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.stk.data.settings.AppPrefs
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cloud sync engine. Settings are stored as a JSON-tagged snapshot of the
 * SharedPreferences files in [FILES] EXCEPT the device-protected keys in [SKIP]
 * (identity / license / locks / update URL / printer).
 *
 * The server decides whether settings are needed and reports blocking state;
 * login / logout events are queued locally and sent with each `hello`.
 * Requests are signed with HMAC-SHA256.
 */
class CloudSync(context: Context, private val prefs: AppPrefs, private val app: String, private val version: String) {

    private val appCtx = context.applicationContext
    private val cloudPrefs = appCtx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()
    private val lock = Mutex()

    var backupAt by mutableStateOf(cloudPrefs.getLong(K_BACKUP_AT, 0L)); private set
    var pendingFrom by mutableStateOf(cloudPrefs.getString(K_PENDING, null)); private set
    /** Phone-level lock as last reported by the cloud. */
    var deviceBlocked by mutableStateOf(cloudPrefs.getBoolean(K_BLOCKED, false)); private set

    private var blockedUsers: Set<String> = cloudPrefs.getStringSet(K_BLOCKED_USERS, emptySet()) ?: emptySet()

    /**
     * Why this user can't sign in right now — checked LOCALLY so it works even when
     * the cloud is unreachable.
     * "phone" for a device block, "user" for a per-user block, null if free to use.
     */
    fun blockedReason(user: String): String? = when {
        deviceBlocked -> "phone"
        // Matches the trimmed, upper-cased form in which user names are queued and the block list
        // is stored.
        user.trim().uppercase() in blockedUsers -> "user"
        else -> null
    }

    /**
     * Best-effort refresh of the local block lists from the cloud, for enforcing at
     * the sign-in screen. Bounded and never throws — if offline, it simply leaves the
     * LOCAL lists as they are (enforcement still works off the last-known state).
     */
    suspend fun checkLogin(user: String): String? {
        // Errors and timeouts are swallowed; the result falls back to the last stored block lists.
        withTimeoutOrNull(6_000) {
            runCatching { lock.withLock { hello(user.trim().uppercase(), "") } }
        }
        return blockedReason(user)
    }

    // ---- Snapshot / restore -----------------------------------------------------

    /** The full settings snapshot: { fileName: { key: {t,v} } } with stable ordering. */
    fun snapshot(): JsonObject = buildJsonObject {
        for (file in FILES) {
            val all = appCtx.getSharedPreferences(file, Context.MODE_PRIVATE).all
                .filterKeys { it !in SKIP && !it.startsWith("cloud_") }
            put(file, buildJsonObject {
                // Keys are sorted so the same settings always serialize to the same text and
                // hashOf gives the same hash on every run.
                for (k in all.keys.sorted()) {
                    val v = all[k] ?: continue
                    put(k, buildJsonObject {
                        when (v) {
                            is String -> { put("t", "s"); put("v", v) }
                            is Boolean -> { put("t", "b"); put("v", v) }
                            is Int -> { put("t", "i"); put("v", v) }
                            is Long -> { put("t", "l"); put("v", v) }
                            is Float -> { put("t", "f"); put("v", v.toDouble()) }
                            is Set<*> -> { put("t", "ss"); put("v", JsonArray(v.filterIsInstance<String>().sorted().map { JsonPrimitive(it) })) }
                            else -> { put("t", "s"); put("v", v.toString()) }
                        }
                    })
                }
            })
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. [0x0a, -1] gives "0aff".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    private fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))

    fun hashOf(o: JsonObject): String = sha256(o.toString().toByteArray(Charsets.UTF_8))

    /** Replace the local settings with [o] (the snapshot shape). Called from IO. */
    private fun applySnapshot(o: JsonObject) {
        for (file in FILES) {
            val src = o[file] as? JsonObject ?: continue
            val sp = appCtx.getSharedPreferences(file, Context.MODE_PRIVATE)
            sp.edit().apply {
                // Start from a clean slate for the syncable keys, then write the snapshot.
                for (k in sp.all.keys.filter { it !in SKIP && !it.startsWith("cloud_") && !src.containsKey(it) }) remove(k)
                for ((k, e) in src) {
                    if (k in SKIP || k.startsWith("cloud_")) continue
                    val obj = e as? JsonObject ?: continue
                    val t = obj["t"]?.jsonPrimitive?.contentOrNull ?: continue
                    val v = obj["v"] ?: continue
                    when (t) {
                        "s" -> putString(k, v.jsonPrimitive.contentOrNull)
                        "b" -> putBoolean(k, v.jsonPrimitive.booleanOrNull ?: false)
                        "i" -> putInt(k, v.jsonPrimitive.longOrNull?.toInt() ?: 0)
                        "l" -> putLong(k, v.jsonPrimitive.longOrNull ?: 0L)
                        "f" -> putFloat(k, v.jsonPrimitive.contentOrNull?.toFloatOrNull() ?: 0f)
                        "ss" -> putStringSet(k, v.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet())
                    }
                }
                // commit writes synchronously, so the values are on disk before this returns and
                // before any restart exits the process.
                commit()
            }
        }
    }

    // ---- Events (login / logout) -----------------------------------------------

    fun loginEvent(user: String) {
        val sid = UUID.randomUUID().toString()
        cloudPrefs.edit().putString(K_SID, sid).putString(K_USER, user.trim().uppercase()).apply()
        queue("login", user, sid)
    }

    /** Opens a session for [user] if none is open yet (a blank user opens none). */
    fun ensureSession(user: String) {
        val u = user.trim().uppercase()
        // Only opens a session when none is stored, so repeated calls don't queue duplicate
        // logins.
        if (u.isNotBlank() && cloudPrefs.getString(K_SID, null) == null) loginEvent(u)
    }

    fun logoutEvent() {
        // With no open session there is nothing to close and no logout is queued.
        val sid = cloudPrefs.getString(K_SID, null) ?: return
        queue("logout", cloudPrefs.getString(K_USER, "") ?: "", sid)
        // Close the session.
        cloudPrefs.edit().remove(K_SID).remove(K_USER).apply()
    }

    private fun queue(type: String, user: String, sid: String) {
        val list = events().toMutableList()
        list.add(buildJsonObject {
            put("type", type); put("user", user.trim().uppercase()); put("sid", sid); put("at", System.currentTimeMillis())
        })
        // Only the newest 200 events are kept; older ones are dropped without being sent.
        cloudPrefs.edit().putString(K_EVENTS, JsonArray(list.takeLast(200)).toString()).apply()
    }

    /**
     * Unparsable stored events count as an empty queue.
     */
    private fun events(): List<JsonElement> = try {
        json.parseToJsonElement(cloudPrefs.getString(K_EVENTS, "[]") ?: "[]").jsonArray.toList()
    } catch (t: Throwable) { emptyList() }

    // ---- Sync ------------------------------------------------------------------

    /**
     * Sync for the current session: report identity + pending events, adopt the server's
     * lock state, maybe upload settings. Returns a block reason ("user" / "phone") if the
     * session must be blocked, else null.
     */
    suspend fun sync(): String? = lock.withLock {
        val user = cloudPrefs.getString(K_USER, "") ?: ""
        val sid = cloudPrefs.getString(K_SID, "") ?: ""
        hello(user, sid)
        // With no signed-in user this returns null even when the device is blocked.
        if (user.isBlank()) null else blockedReason(user)
    }

    private suspend fun hello(user: String, sid: String) = withContext(Dispatchers.IO) {
        val snap = snapshot()
        val hash = hashOf(snap)
        val sent = events()
        val payload = buildJsonObject {
            put("user", user); put("sid", sid); put("ver", version)
            put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
            put("hash", hash)
            put("events", JsonArray(sent))
        }
        val r = call("hello", payload)
        // events we sent were consumed (a restart/login may have appended more — keep those)
        val now = events()
        // Drops only as many events as were sent, from the front, so events queued while the
        // request was in flight stay for the next hello.
        cloudPrefs.edit().putString(K_EVENTS, JsonArray(now.drop(sent.size.coerceAtMost(now.size))).toString()).apply()
        // Adopt the server's device-block state and per-user block list.
        val blocked = r["blocked"]?.jsonPrimitive?.booleanOrNull ?: false
        // Upper-cased so lookups match the normalized name in blockedReason.
        val users = (r["blockedUsers"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull?.uppercase() }?.toSet() ?: emptySet()
        val pending = r["pending"] as? JsonObject
        val from = pending?.get("from")?.jsonPrimitive?.contentOrNull
        cloudPrefs.edit().putBoolean(K_BLOCKED, blocked).putStringSet(K_BLOCKED_USERS, users).putString(K_PENDING, from).apply()
        blockedUsers = users
        // Compose state is written on the main thread.
        withContext(Dispatchers.Main) { deviceBlocked = blocked; pendingFrom = from }
        val needSettings = r["needSettings"]?.jsonPrimitive?.booleanOrNull == true
        // Uploads the same snapshot and hash that were just reported, so the stored hash matches
        // the stored settings.
        if (needSettings) putSettings(snap, hash)
    }

    private suspend fun putSettings(snap: JsonObject, hash: String) {
        val payload = buildJsonObject {
            put("hash", hash); put("ver", version); put("settings", snap)
        }
        call("put", payload)
        val t = System.currentTimeMillis()
        cloudPrefs.edit().putLong(K_BACKUP_AT, t).apply()
        withContext(Dispatchers.Main) { backupAt = t }
    }

    /** Size in bytes of the settings snapshot sent or restored. */
    data class Transfer(val bytes: Int)

    /** Manual "Backup now" — always uploads the current settings. */
    suspend fun backupNow(): Transfer = withContext(Dispatchers.IO) {
        lock.withLock { val s = snapshot(); putSettings(s, hashOf(s)); Transfer(s.toString().toByteArray(Charsets.UTF_8).size) }
    }

    /** Adopt the cloud settings replacing this device's. Returns their size (0 = none to restore). */
    suspend fun restoreNow(): Transfer = withContext(Dispatchers.IO) {
        lock.withLock {
            val r = call("get", buildJsonObject { })
            // Without settings on the server nothing local is changed.
            val s = r["settings"] as? JsonObject ?: return@withLock Transfer(0)
            val hash = r["hash"]?.jsonPrimitive?.contentOrNull ?: ""
            applySnapshot(s)
            // Acknowledge a pending restore request, then clear the prompt.
            val restored = r["pending"]?.jsonPrimitive?.booleanOrNull == true
            // A failed acknowledgement is ignored; the restore has already been applied and the
            // local prompt is cleared anyway.
            if (restored) runCatching { call("restored", buildJsonObject { put("hash", hash) }) }
            cloudPrefs.edit().remove(K_PENDING).apply()
            withContext(Dispatchers.Main) { pendingFrom = null }
            Transfer(s.toString().toByteArray(Charsets.UTF_8).size)
        }
    }

    /** Relaunch the whole app (Exit + reopen) so the restored settings fully apply. */
    fun restart() {
        val intent = appCtx.packageManager.getLaunchIntentForPackage(appCtx.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            appCtx.startActivity(intent)
            // Exits only when a launch intent exists; otherwise the process keeps running.
            Runtime.getRuntime().exit(0)
        }
    }

    // ---- Wire (HMAC-signed, optional key header) --------------------------------

    class CloudError(val code: String) : IOException(code)

    private suspend fun callOnce(payload: JsonObject, action: String, withKey: Boolean): JsonObject {
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        val base = prefs.updateUrl.trim().trimEnd('/')
        val url = (base + "/app-cloud.php").toHttpUrlOrNull() ?: throw IOException("Invalid server URL")
        val u = url.newBuilder().addQueryParameter("app", app).addQueryParameter("do", action)
            .addQueryParameter("deviceId", prefs.deviceId).build()
        /**
         * Unix time in seconds.
         */
        val ts = (System.currentTimeMillis() / 1000).toString()
        /**
         * 16 random bytes give a 32-character hex nonce.
         */
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.let { hex(it) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prefs.syncSecret, "HmacSHA256"))
        /**
         * The server must rebuild this exact pipe-joined string, including the body's SHA-256, so
         * any change to the field order, the "c1" tag or the body bytes breaks verification.
         */
        val sig = hex(mac.doFinal(("c1|$app|$action|${prefs.deviceId}|$ts|$nonce|${sha256(body)}").toByteArray(Charsets.UTF_8)))
        val b = Request.Builder().url(u)
            .header("X-Cloud-Ts", ts).header("X-Cloud-Nonce", nonce).header("X-Cloud-Sig", sig)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        if (withKey) {
            val host = u.host
            if (!u.isHttps && host !in LOCAL_HOSTS) throw IOException("Needs a secure server address (https://)")
            b.header("X-Cloud-Key", Base64.encodeToString(prefs.syncSecret, Base64.NO_WRAP))
        }
        val c = client.newCall(b.build())
        // Cancelling the caller cancels the request, so a caller's timeout is not held up by the
        // client's connect and read timeouts.
        val text = coroutineScope {
            val w = launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { c.cancel() } }
            try { c.execute().use { it.body?.string().orEmpty() } } finally { w.cancel() }
        }
        /**
         * A body that is not a JSON object fails as IOException, not CloudError.
         */
        val o = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: throw IOException("Unexpected answer")
        val ok = o["ok"]?.jsonPrimitive?.booleanOrNull == true
        /**
         * A missing or false "ok" is a failure; with no "error" field the code is "failed".
         */
        if (!ok) throw CloudError(o["error"]?.jsonPrimitive?.contentOrNull ?: "failed")
        if (o["keyOk"]?.jsonPrimitive?.booleanOrNull == true && !prefs.syncKeyOk) prefs.syncKeyOk = true
        return o
    }

    private suspend fun call(action: String, payload: JsonObject): JsonObject = try {
        // The key header is sent only until the server has confirmed the key.
        callOnce(payload, action, !prefs.syncKeyOk)
    } catch (e: CloudError) {
        // The server rejected the key, so syncKeyOk is reset and the call is retried once with the
        // key header; later calls keep sending it until a response reports keyOk.
        if (e.code == "sync_key_unknown") { prefs.syncKeyOk = false; callOnce(payload, action, true) } else throw e
    }

    private companion object {
        private const val K_SID = "sid"
        private const val K_USER = "user"
        private const val K_EVENTS = "events"
        private const val K_BLOCKED = "blocked"
        private const val K_BLOCKED_USERS = "blocked_users"
        private const val K_PENDING = "pending_from"
        private const val K_BACKUP_AT = "backup_at"

        /** Preference files included in one snapshot. */
        private val FILES = listOf("app", "app_users")

        /** Device-protected keys never synced (identity, license, locks, updater, printer). */
        private val SKIP = setOf(
            "device_id", "sync_key_ok", "lic_token", "lic_sig", "lic_info", "lic_last_seen", "lic_last_check",
            "lic_reg", "lic_url", "update_url", "update_last_check", "app_locked", "print_bt_addr", "print_bt_name",
        )

        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")
    }
}
