package com.galvalia.stk.license

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.tr
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The license lifecycle. A first run gets a 30-day local trial counted from
 * the install time; once the licence server has answered, the state comes
 * from the cached, signature-verified (SHA256withRSA) token, which is bound
 * to this app, device and package and re-checked on every load.
 * This class is presentation-free; the UI renders [state], [purchaseInfo],
 * [reg], [features], [support] and calls the transitions below.
 */
class LicenseManager(
    private val context: Context,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "License"
        const val DEFAULT_TRIAL_DAYS = 30
        private const val K_FAILS = "fails"
        private const val K_BLOCKED = "blocked"
    }

    /**
     * This must stay declared above state, because evaluate() runs during construction.
     * ignoreUnknownKeys lets extra server fields through, and coerceInputValues turns nulls for
     * non-null fields into their defaults.
     */
    internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * This separate file holds only the failure count and the device-blocked flag.
     */
    private val st = context.getSharedPreferences("lic_state", Context.MODE_PRIVATE)

    /** Supplies the book code sent with licence requests (blank = none). */
    var bookProvider: () -> String = { "" }

    // ----- verification keys (PEM X.509 SubjectPublicKeyInfo) ---------------
    // The legacy key is read from the bundled asset; null when it is missing
    // or unreadable.
    private val publicKey: PublicKey by lazy { keyOf(LicenseConfig.PUBLIC_KEY) }
    /**
     * The asset is read on first use only. A missing or malformed file gives null, and then only
     * the current key can verify.
     */
    private val legacyKey: PublicKey? by lazy {
        runCatching {
            keyOf(context.assets.open("license_public.pem").bufferedReader().use { it.readText() })
        }.getOrNull()
    }

    /**
     * This is built from the device id at construction and consulted in onResume to decide whether
     * a server check is needed.
     */
    val offline = OfflineUnlock(context, prefs.deviceId)

    // ----- UI-observable state ----------------------------------------------
    var state by mutableStateOf(localState()); private set
    var checking by mutableStateOf(false); private set
    var purchaseInfo by mutableStateOf(prefs.licInfo); private set
    var features by mutableStateOf(
        runCatching { json.decodeFromString<Features>(prefs.licFeatures) }.getOrNull() ?: Features()
    ); private set
    /** Server-maintained support contact. */
    var support by mutableStateOf(
        runCatching { json.decodeFromString<SupportInfo>(prefs.licSupport) }.getOrNull() ?: SupportInfo()
    ); private set
    /** Registered identity from the server; null when none is stored. */
    var reg by mutableStateOf(
        runCatching { json.decodeFromString<RegInfo>(prefs.licReg) }.getOrNull()
    ); private set
    /**
     * The count is read once at construction. Afterwards this property and the stored value are
     * updated together.
     */
    var failedChecks by mutableStateOf(st.getInt(K_FAILS, 0)); private set

    val deviceId: String get() = prefs.deviceId

    /** True after three failed server checks in a row, to suggest going online. */
    val offlineHint: Boolean get() = failedChecks >= LicenseConfig.OFFLINE_HINT_AFTER

    // ----- key + clock helpers ----------------------------------------------
    private fun keyOf(pem: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(
                Base64.decode(pem.lines().filter { !it.startsWith("-----") }.joinToString("").trim(), Base64.DEFAULT)
            )
        )

    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** Wall-clock seconds that never go backwards: the latest time seen is
     *  remembered, so a clock rollback cannot keep the trial "alive". */
    private fun safeNow(): Long {
        val now = nowSec()
        // licLastSeen only ever moves forward. If the clock is behind it, the stored value is
        // returned instead.
        if (now > prefs.licLastSeen) prefs.licLastSeen = now
        return maxOf(now, prefs.licLastSeen)
    }

    // ----- token verification (SHA256withRSA) --------------------------------
    private data class Verified(val p: LicPayload, val legacy: Boolean)

    private fun sigOk(key: PublicKey, tokenBytes: ByteArray, sig: String): Boolean =
        runCatching {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key); update(tokenBytes); verify(Base64.decode(sig, Base64.DEFAULT))
            }
        }.getOrElse { false }

    /** Checks signature over the TOKEN bytes (not re-serialised JSON) + the
     *  device and package binding (and version/app for the current key).
     *  The legacy key is only tried when allowed and before its cut-off time. */
    private fun verified(token: String, sig: String, allowLegacy: Boolean): Verified? = runCatching {
        // These returns leave verified() itself, because runCatching is inline. Any decode or
        // parse exception inside becomes null via getOrNull.
        if (token.isBlank() || sig.isBlank()) return null
        val bytes = Base64.decode(token, Base64.DEFAULT)
        // The current key is tried first. A token it verifies but whose v, app, device or package
        // does not match is rejected outright and is never retried with the legacy key.
        if (sigOk(publicKey, bytes, sig)) {
            val p = json.decodeFromString<LicPayload>(String(bytes))
            if (p.v != 1 || p.app != LicenseConfig.APP_KEY || p.device != deviceId || p.pkg != context.packageName) return null
            return Verified(p, false)
        }
        // Legacy-key tokens are checked only for device and package, not for v or app.
        val legacy = legacyKey ?: return null
        // Legacy-key cut-off, epoch seconds.
        if (!allowLegacy || nowSec() >= LicenseConfig.LEGACY_KEY_UNTIL || !sigOk(legacy, bytes, sig)) return null
        val p = json.decodeFromString<LicPayload>(String(bytes))
        if (p.device != deviceId || p.pkg != context.packageName) return null
        Verified(p, true)
    }.getOrNull()

    private fun evaluate(): LicenseState {
        val now = safeNow()
        val v = verified(prefs.licToken, prefs.licSig, allowLegacy = true)
        if (v == null) {
            // firstInstallTime is in milliseconds. If the lookup fails, install is taken as now,
            // which gives a full trial.
            val install = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime / 1000
            }.getOrDefault(now)
            // For example, install 1,000,000 gives trialEnd 1,000,000 + 30 × 86,400 = 3,592,000.
            val trialEnd = install + DEFAULT_TRIAL_DAYS * 86400L
            return if (now < trialEnd)
                // daysLeft rounds up: 90,000 s left gives (90,000 + 86,399) / 86,400 = 2 days, and
                // 1 s left still gives 1 day.
                LicenseState(LicStatus.TRIAL, daysLeft(trialEnd, now), trialEnd)
            else LicenseState(LicStatus.EXPIRED, 0, trialEnd)
        }
        val p = v.p
        // Never count time before the token's issuance, so a clock rollback
        // cannot extend the trial.
        val n = maxOf(now, p.issued)
        return when (p.status) {
            "expired" -> LicenseState(LicStatus.EXPIRED, 0, p.trialEnd, confirmed = true)
            "full" -> LicenseState(LicStatus.FULL, licensee = p.licensee, pid = p.pid, confirmed = true)
            "blocked", "revoked" -> LicenseState(LicStatus.REVOKED, pid = p.pid, confirmed = true)
            else -> if (n < p.trialEnd)
                LicenseState(LicStatus.TRIAL, daysLeft(p.trialEnd, n), p.trialEnd, confirmed = true)
            else LicenseState(LicStatus.EXPIRED, 0, p.trialEnd, confirmed = true)
        }.copy(series = p.series, legacy = v.legacy)
    }

    /** Whole days left, rounded up, never negative. */
    private fun daysLeft(trialEnd: Long, n: Long) =
        ((trialEnd - n + 86399) / 86400).toInt().coerceAtLeast(0)

    /** Re-evaluates the licence from local data only. */
    fun refreshLocal() { state = localState() }

    /** The local evaluation with the device-blocked flag applied. */
    private fun localState() = evaluate().let { if (st.getBoolean(K_BLOCKED, false)) it.copy(status = LicStatus.REVOKED) else it }

    /** Called on every foreground: evaluate locally now; call the server on
     *  the first resume of this run, when the last check is over a day old,
     *  or when the state is locked, unconfirmed, legacy-bound or the offline
     *  unlock is not ready. */
    fun onResume(user: String) {
        refreshLocal()
        // The first resume of each instance always calls the server, because checkedThisRun starts
        // false. Every other condition must also hold to skip the call.
        val fresh = checkedThisRun && nowSec() - prefs.licLastCheck <= LicenseConfig.CHECK_EVERY_SEC &&
            !state.locked && state.confirmed && !state.legacy && offline.ready
        if (!fresh) {
            // This is set before launching, so later resumes in the same run are judged only by
            // the other conditions.
            checkedThisRun = true
            // The Main dispatcher is used because call() writes Compose state; post() switches to
            // IO itself.
            scope.launch(Dispatchers.Main) { check(user) }
        }
    }

    // ----- networking ---------------------------------------------------------
    suspend fun check(user: String = ""): String? = call("check", user)
    suspend fun activate(pid: String, email: String): String? =
        call("activate", "", mapOf("pid" to pid.trim().uppercase(), "email" to email.trim()))
    suspend fun register(name: String, company: String, email: String, phone: String): String? =
        call("register", "", mapOf(
            "name" to name.trim(), "company" to company.trim(),
            "email" to email.trim(), "phone" to phone.trim()))

    /** The User-Agent sent with every licence request. */
    internal fun userAgent(): String =
        "${LicenseConfig.APP_LABEL}/1.4.0 (Android ${Build.VERSION.SDK_INT})"

    /** One POST to the licence endpoint. Only an HTTP 5xx or an UNPARSABLE
     *  blank response throws (→ transport); any other body comes back as an
     *  [LicResponse], mapped to a user-facing line by [errorText]. `user` and
     *  `book` are sent when not blank; [withKey] adds the offline-unlock key. */
    private suspend fun post(
        op: String, user: String, extra: Map<String, String>, withKey: Boolean,
    ): LicResponse = withContext(Dispatchers.IO) {
        val form = FormBody.Builder()
            .add("app", LicenseConfig.APP_KEY).add("action", op)
            .add("deviceId", deviceId)
            .add("brand", Build.MANUFACTURER ?: "").add("model", Build.MODEL ?: "")
            .add("sdk", Build.VERSION.SDK_INT.toString())
            .add("versionCode", "14")
            .add("versionName", "1.4.0")
        // The user field is left out entirely when blank, not sent as an empty value.
        if (user.isNotBlank()) form.add("user", user)
        // Errors from bookProvider are swallowed and a blank code is left out, so the request is
        // still sent.
        runCatching { bookProvider() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { form.add("book", it) }
        extra.forEach { (k, v) -> form.add(k, v) }
        // Only license calls send the offline-unlock key. Recover and password-reset requests pass
        // withKey = false.
        if (withKey) form.add("uk", offline.keyBase64)
        val req = Request.Builder().url(prefs.licUrl.ifBlank { LicenseConfig.URL })
            .header("User-Agent", userAgent()).post(form.build()).build()
        client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            // Parsing comes first, so a JSON body is used even on a 5xx status. Only a body that
            // fails to parse and is blank or came with a 5xx throws, and that lands in the
            // caller's network-failure path.
            runCatching { json.decodeFromString<LicResponse>(body) }.getOrNull()?.let { return@withContext it }
            if (r.code >= 500 || body.isBlank()) throw IOException("HTTP ${r.code}")
            // An unparsable, non-5xx body (an HTML error page, say) → user-facing line instead of a crash.
            LicResponse(ok = false, error = "server", message = "HTTP ${r.code}")
        }
    }

    /**
     * This flag is not persisted, so every new instance counts as a fresh run.
     */
    private var checkedThisRun = false

    /**
     * The count is written to lic_state so offlineHint still holds after a restart.
     */
    private fun networkFailed(e: Exception) {
        failedChecks += 1
        st.edit().putInt(K_FAILS, failedChecks).apply()
        Log.w(TAG, "licence check failed (${failedChecks}x): ${e.javaClass.simpleName}")
    }

    /** Records whatever support/purchaseInfo/features/reg the response
     *  carries (support even on failure, so a blocked call still shows who
     *  to call). */
    private fun applyCommon(res: LicResponse) {
        // Support is saved before the ok check, so even error replies update the contact shown in
        // the messages.
        res.support?.let { saveSupport(it) }
        if (res.ok) {
            // A blank info keeps the previous purchase text.
            if (res.info.isNotBlank()) { prefs.licInfo = res.info; purchaseInfo = res.info }
            res.features?.let {
                features = it; prefs.licFeatures = json.encodeToString(Features.serializer(), it)
            }
            // The offline-unlock fingerprint is passed on only from successful responses.
            res.unlock?.let { offline.onServerFingerprint(it.fp) }
            // On success reg is replaced even with null, which also clears the stored copy.
            reg = res.reg
            prefs.licReg = res.reg?.let { json.encodeToString(RegInfo.serializer(), it) }.orEmpty()
        }
    }

    private suspend fun call(op: String, user: String, extra: Map<String, String> = emptyMap()): String? {
        // A call made while another is running returns null at once. That is the same value a
        // successful call returns.
        if (checking) return null
        checking = true
        return try {
            val res = post(op, user, extra, withKey = true)
            // Any parsed response, even an error, resets the failure count. Only exceptions from
            // post() increase it.
            failedChecks = 0; st.edit().putInt(K_FAILS, 0).apply()
            applyCommon(res)
            // Tokens from the server are never accepted under the legacy key. Only a token already
            // stored can still load through it in evaluate().
            val v = if (res.token.isNotBlank()) verified(res.token, res.sig, allowLegacy = false) else null
            // A rejected token returns before anything is stored, so the saved token, the blocked
            // flag and state stay as they were. applyCommon has already run by this point.
            if (res.token.isNotBlank() && v == null) {
                Log.w(TAG, "licence token rejected (signature / app / device / package)")
                return tr("授权资料验证失败", "License verification failed")
            }
            if (v != null) {
                prefs.licToken = res.token; prefs.licSig = res.sig
                // Raising licLastSeen to the issue time means safeNow() can never report a time
                // before this token was issued.
                prefs.licLastSeen = maxOf(prefs.licLastSeen, v.p.issued)
                prefs.licLastCheck = nowSec()
                Log.i(TAG, "CRM licence verified (SHA256withRSA): app=${v.p.app} " +
                    "pkg=${v.p.pkg} status=${v.p.status} trialEnd=${v.p.trialEnd} " +
                    "pid=${v.p.pid.isNotBlank()} issued=${v.p.issued}")
            }
            // Device kill switch: the stored blocked flag forces REVOKED
            // whatever the token says; a verified token clears it.
            if (!res.ok && res.error == "device_blocked") st.edit().putBoolean(K_BLOCKED, true).apply()
            else if (v != null) st.edit().putBoolean(K_BLOCKED, false).apply()
            refreshLocal()
            // already_full counts as success, the same as ok.
            if (res.ok || res.error == "already_full") null else errorText(res)
        } catch (e: Exception) {
            // Cancellation is rethrown so it is neither counted as a failed check nor turned into
            // a message.
            if (e is CancellationException) throw e
            networkFailed(e)
            tr("无法连接授权服务器（会继续使用已保存的授权，联网后自动更新）",
               "Cannot reach the license server (the saved license is kept and updates when online)")
        } finally { checking = false }
    }

    /** Asks the server to email the PID when email, name and phone match the
     *  registered licence. */
    suspend fun recover(email: String, name: String, phone: String): Pair<Boolean, String> {
        checking = true
        return try {
            val res = post("recover", "", mapOf(
                "email" to email.trim(), "name" to name.trim(), "phone" to phone.trim()), withKey = false)
            res.support?.let { saveSupport(it) }
            if (res.ok) true to tr(
                "如果 email、姓名和电话都与登记资料相符，PID 已发送到该 email，请查收（也请看垃圾邮件）。没收到请联系客服 " +
                    support.phone + "（电话 / WhatsApp）或 " + support.email + "。",
                res.message.ifBlank { "If the email, name and phone match a licence, the PID has been sent to that email. Please check the spam folder too." })
            else false to errorText(res)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false to tr("无法连接授权服务器，请联网后再试", "Cannot reach the license server. Please try again when online.")
        } finally { checking = false }
    }

    private fun gwError(res: LicResponse) = when (res.error) {
        "rate_limited" -> tr("请求太频繁，请一小时后再试", "Too many requests. Please try again in an hour.")
        "expired" -> tr("验证码已过期，请重新获取", "The code has expired. Please request a new one.")
        "too_many" -> tr("错误次数太多，请重新获取验证码", "Too many wrong tries. Please request a new code.")
        "wrong_code" -> tr("验证码不正确", "The code is not correct.")
        "no_email" -> tr("这台设备没有登记 email，无法发送验证码。请联系客服 " + support.phone + "（电话 / WhatsApp）或 " + support.email + "。",
            "No email is registered for this device, so no code can be sent. Please contact support: " + support.phone + " (Tel / WhatsApp) or " + support.email + ".")
        else -> errorText(res)
    }

    /** Asks the server to email a password-reset code for [user]; on success
     *  returns the address it went to (or the server's message). */
    suspend fun requestPasswordReset(user: String): Pair<Boolean, String> {
        checking = true
        return try {
            // Trimming and uppercasing here match confirmPasswordReset, so both steps name the
            // same user.
            val res = post("pwreset_request", user.trim().uppercase(), emptyMap(), withKey = false)
            res.support?.let { saveSupport(it) }
            if (res.ok) true to res.email.ifBlank { res.message }
            else false to gwError(res)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false to tr("无法连接服务器，请联网后再试", "Cannot reach the server. Please try again when online.")
        } finally { checking = false }
    }

    /** Verifies the emailed reset [code] for [user]. Success needs a signed
     *  token that echoes this call's random nonce and matches the user (and,
     *  when present, the app, device and package). */
    suspend fun confirmPasswordReset(user: String, code: String): Pair<Boolean, String> {
        // A new SecureRandom per call is enough here, because it only produces the nonce.
        val r = SecureRandom()
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // The nonce is 32 characters drawn from 62 symbols, about 190 bits, and new for every
        // call. A signed reply only passes if it echoes this exact value, so an earlier reply
        // cannot be replayed.
        val nonce = (1..32).map { abc[r.nextInt(abc.length)] }.joinToString("")
        val u = user.trim().uppercase()
        checking = true
        return try {
            val res = post("pwreset_verify", u, mapOf("code" to code.trim(), "nonce" to nonce), withKey = false)
            if (res.ok) {
                val bytes = runCatching { Base64.decode(res.token, Base64.DEFAULT) }.getOrNull()
                // Reset tokens are verified with the compiled-in key only, never the legacy one.
                val payload = if (bytes != null && res.sig.isNotBlank() && sigOk(publicKey, bytes, res.sig))
                    runCatching { json.decodeFromString<PwResetPayload>(String(bytes)) }.getOrNull()
                else null
                // The user is compared ignoring case against the trimmed, uppercased name that was
                // sent.
                val good = payload != null && payload.v == 1 && payload.purpose == "pwreset" &&
                    payload.user.equals(u, ignoreCase = true) && payload.nonce == nonce &&
                    (payload.app.isEmpty() || payload.app == LicenseConfig.APP_KEY) &&
                    (payload.device.isEmpty() || payload.device == deviceId) &&
                    (payload.pkg.isEmpty() || payload.pkg == context.packageName)
                if (good) true to ""
                else {
                    Log.w(TAG, "pwreset token rejected")
                    false to tr("验证失败", "Verification failed")
                }
            } else false to gwError(res)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false to tr("无法连接服务器，请联网后再试", "Cannot reach the server. Please try again when online.")
        } finally { checking = false }
    }

    /** Maps a server error code to a user-facing line; a non-blank server
     *  `message` replaces the English fallback. */
    private fun errorText(res: LicResponse): String = when (res.error) {
        "device_blocked" -> tr("此设备已停用，请联系供应商 ${support.phone}",
            res.message.ifBlank { "This device is blocked. Please contact your supplier: ${support.phone}" })
        "email_mismatch" -> tr("email 和这个 PID 登记的不一样，请用购买时的 email",
            res.message.ifBlank { "This email does not match the PID. Please use the email you bought with." })
        "bad_email" -> tr("请输入正确的 email（购买时用的 email）",
            res.message.ifBlank { "Please enter the email you bought with." })
        "pid_revoked" -> tr("这个 PID 已取消，请联系供应商 ${support.phone}",
            res.message.ifBlank { "This PID has been cancelled. Please contact your supplier: ${support.phone}" })
        "mail_failed" -> tr("邮件发不出去，请联系客服 ${support.phone}（电话 / WhatsApp）或 ${support.email}",
            "The email could not be sent. Please contact support: ${support.phone} (Tel / WhatsApp) or ${support.email}")
        "bad_pid" -> tr("PID 不正确，请检查后重新输入",
            res.message.ifBlank { "This PID is not valid. Please check it and try again." })
        "pid_used" -> tr("这个 PID 已经用在另一台设备。换机请联系供应商 Reset device：${support.phone} / ${support.email}",
            res.message.ifBlank { "This PID is already used on another device. To move it, ask your supplier to reset the device: ${support.phone} / ${support.email}" })
        "server" -> tr("授权服务器暂时有问题，请稍后再试",
            res.message.ifBlank { "The license server has a problem. Please try again later." })
        "bad_identity" -> tr("请填写完整的 email、姓名和电话",
            res.message.ifBlank { "Please fill in the email, name and phone." })
        "rate_limited" -> tr("请求太频繁，请一小时后再试",
            res.message.ifBlank { "Too many requests. Please try again in an hour." })
        "bad_device" -> { Log.e(TAG, "licence server: bad_device"); tr("设备编号有问题，请联系客服",
            res.message.ifBlank { "Device ID problem. Please contact support." }) }
        else -> if (res.message.isNotBlank()) res.message
            else tr("操作失败", "Failed") + (res.error?.let { " ($it)" } ?: "")
    }

    /** Stores the server's support contact unless both phone and email are blank. */
    private fun saveSupport(s: SupportInfo) {
        // A reply with neither phone nor email keeps the previous contact rather than blanking it.
        if (s.phone.isBlank() && s.email.isBlank()) return
        support = s
        prefs.licSupport = json.encodeToString(SupportInfo.serializer(), s)
    }

}

/** The compiled-in RSA public key that verifies licence and password-reset tokens. */
private const val PUBLIC_KEY_PEM = """-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyIu38irjCzMG8f3rKx1j
6igP+OsLk/Ej3UiFJ8QNeAg33PvB8nAzvGnK8X+1pxYsq+KvHbC3+QYyU9U6u5j8
5ocFTQE+C6hxkF4ybr5XihcItcUCtkma9AQjb4pTHdg9e5hGxiB3tYf5TvqXyguW
017gn9OmBRLeYcJ7pz/272mKRz+P1mBQ1+RxP+oQqjer0gBiuLJZsRPCePOrZD3r
avsfiKW9/29rYtSn30Jiv2nM43l4amTvcyzKOw5RZPFsbVO0JjtG8oHTGLB1puRb
hUKMUbFIqurVeJkwzgZeTuLojWbWiXreN/vrccEMiG7OfNLEKR71VamRquVEsFut
8QIDAQAB
-----END PUBLIC KEY-----"""
