package com.galvalia.stk.data.settings

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.stk.BuildConfig
import java.security.SecureRandom
import java.util.UUID

/**
 * This phone's settings, in the SharedPreferences file "app" that the cloud backs up (minus the
 * keys CloudSync skips). Values the screens read are Compose state.
 */
class AppPrefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)

    private fun str(key: String) = sp.getString(key, "").orEmpty()
    private fun putStr(key: String, v: String) = sp.edit().putString(key, v).apply()
    private fun putLong(key: String, v: Long) = sp.edit().putLong(key, v).apply()
    private fun putBool(key: String, v: Boolean) = sp.edit().putBoolean(key, v).apply()

    /** Stable random id of this install; licence tokens are bound to it. */
    val deviceId: String = sp.getString("device_id", null)
        ?: UUID.randomUUID().toString().replace("-", "").uppercase().also { putStr("device_id", it) }

    var updateUrl by mutableStateOf(sp.getString("update_url", null) ?: BuildConfig.UPDATE_URL)
        private set

    /** Stores the update / cloud address with a scheme and one trailing slash. */
    fun saveUpdateUrl(s: String) {
        var u = s.trim().ifBlank { BuildConfig.UPDATE_URL }
        if (!u.contains("://")) u = "https://$u"
        updateUrl = u.trimEnd('/') + "/"
        putStr("update_url", updateUrl)
    }

    /** HMAC key of the cloud sync, made once; under a cloud_ key so it never leaves the phone. */
    val syncSecret: ByteArray = sp.getString("cloud_sync_secret", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        ?: ByteArray(32).also { SecureRandom().nextBytes(it); putStr("cloud_sync_secret", Base64.encodeToString(it, Base64.NO_WRAP)) }

    var syncKeyOk: Boolean
        get() = sp.getBoolean("sync_key_ok", false)
        set(v) = putBool("sync_key_ok", v)

    var licToken: String get() = str("lic_token"); set(v) = putStr("lic_token", v)
    var licSig: String get() = str("lic_sig"); set(v) = putStr("lic_sig", v)
    var licInfo: String get() = str("lic_info"); set(v) = putStr("lic_info", v)
    var licReg: String get() = str("lic_reg"); set(v) = putStr("lic_reg", v)
    var licFeatures: String get() = str("lic_features"); set(v) = putStr("lic_features", v)
    var licSupport: String get() = str("lic_support"); set(v) = putStr("lic_support", v)
    var licLastSeen: Long get() = sp.getLong("lic_last_seen", 0L); set(v) = putLong("lic_last_seen", v)
    var licLastCheck: Long get() = sp.getLong("lic_last_check", 0L); set(v) = putLong("lic_last_check", v)
    var updateLastCheck: Long get() = sp.getLong("update_last_check", 0L); set(v) = putLong("update_last_check", v)
    /** Licence server address; blank = LicenseConfig.URL. Can point at a server on this machine. */
    var licUrl: String get() = str("lic_url"); set(v) = putStr("lic_url", v.trim())

    private val numFirst = mutableStateMapOf<String, Boolean>()

    /** Whether document numbers of [prefix] put the number before the series (GR-00007-A01). */
    fun numberFirst(prefix: String): Boolean = numFirst[prefix] ?: sp.getBoolean("number_first_$prefix", false)
    fun setNumberFirst(prefix: String, on: Boolean) { numFirst[prefix] = on; putBool("number_first_$prefix", on) }

    /** Default stock location of this phone; blank = choose per task. */
    var location by mutableStateOf(str("location")); private set
    fun saveLocation(code: String) { location = code; putStr("location", code) }

    var scanAddsOne by mutableStateOf(sp.getBoolean("scan_adds_one", true)); private set
    fun saveScanAddsOne(v: Boolean) { scanAddsOne = v; putBool("scan_adds_one", v) }

    var scanSound by mutableStateOf(sp.getBoolean("scan_sound", true)); private set
    fun saveScanSound(v: Boolean) { scanSound = v; putBool("scan_sound", v) }

    /** Goods receipts of non-admins become draft GRNs that an admin approves. */
    var grnApproval by mutableStateOf(sp.getBoolean("grn_approval", false)); private set
    fun saveGrnApproval(v: Boolean) { grnApproval = v; putBool("grn_approval", v) }

    private val home = mutableStateMapOf<String, Boolean>()

    /** Home tiles: CHECK, TAKE, RECEIVE, DELIVER, PICK; all shown by default. */
    fun showOnHome(task: String): Boolean = home.getOrPut(task) { sp.getBoolean("home_$task", true) }
    fun setShowOnHome(task: String, on: Boolean) { home[task] = on; putBool("home_$task", on) }

    private inner class Flag(private val key: String, def: Boolean) {
        var value by mutableStateOf(sp.getBoolean(key, def))
        fun set(v: Boolean) { value = v; putBool(key, v) }
    }
    private val mergePoFlag = Flag("merge_po", false)
    private val mergeSoFlag = Flag("merge_so", false)
    private val partialReceiveFlag = Flag("allow_partial_receive", true)
    private val partialDeliveryFlag = Flag("allow_partial_delivery", true)
    private val withoutPoFlag = Flag("allow_receive_without_po", false)

    /** Open POs of one supplier received together. */
    var mergePo: Boolean get() = mergePoFlag.value; set(v) = mergePoFlag.set(v)
    /** Picked SOs of one customer delivered on one DO. */
    var mergeSo: Boolean get() = mergeSoFlag.value; set(v) = mergeSoFlag.set(v)
    var allowPartialReceive: Boolean get() = partialReceiveFlag.value; set(v) = partialReceiveFlag.set(v)
    var allowPartialDelivery: Boolean get() = partialDeliveryFlag.value; set(v) = partialDeliveryFlag.set(v)
    var allowReceiveWithoutPo: Boolean get() = withoutPoFlag.value; set(v) = withoutPoFlag.set(v)
}
