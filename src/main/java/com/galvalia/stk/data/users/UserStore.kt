package com.galvalia.stk.data.users

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.stk.data.remote.ApiClient
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** A local login. [name] is for display; a blank one shows the id. */
@Serializable
data class AppUser(
    val id: String,
    val name: String = "",
    val admin: Boolean = false,
    val mustChange: Boolean = false,
    val salt: String = "",
    val hash: String = "",
) {
    val displayName: String get() = name.ifBlank { id }
}

/**
 * Local logins used when demo mode is off, in the prefs file "app_users" (which the cloud backs
 * up). Passwords are stored as salted PBKDF2 hashes. A first run seeds the administrator
 * [SEED_ID] with password [SEED_PASSWORD], which must be changed at once.
 */
class UserStore(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("app_users", Context.MODE_PRIVATE)
    private val json = ApiClient.json
    private val fails = HashMap<String, Pair<Int, Long>>() // id -> (wrong tries, locked until)

    sealed interface LoginCheck {
        data class Ok(val user: AppUser) : LoginCheck
        data class Locked(val seconds: Long) : LoginCheck
        data object Wrong : LoginCheck
    }

    var users: List<AppUser> by mutableStateOf(load())
        private set

    private fun load(): List<AppUser> =
        runCatching { json.decodeFromString<List<AppUser>>(sp.getString(KEY, null)!!) }.getOrNull()
            ?: listOf(hashed(AppUser(SEED_ID, "Administrator", admin = true, mustChange = true), SEED_PASSWORD)).also { write(it) }

    private fun write(list: List<AppUser>) = sp.edit().putString(KEY, json.encodeToString(list)).apply()

    private fun save(list: List<AppUser>) { write(list); users = list }

    fun find(id: String): AppUser? = users.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }

    fun isAdmin(id: String): Boolean = find(id)?.admin == true

    fun verify(id: String, pw: String): Boolean = find(id)?.let { hashOf(pw, it.salt) == it.hash } == true

    /** Checks a login; after [MAX_TRIES] wrong passwords the id is locked for [LOCK_SECONDS]. */
    @Synchronized
    fun check(id: String, pw: String): LoginCheck {
        val key = id.trim().uppercase()
        val now = System.currentTimeMillis()
        val (tries, until) = fails[key] ?: (0 to 0L)
        if (until > now) return LoginCheck.Locked((until - now + 999) / 1000)
        val u = find(key)
        if (u != null && hashOf(pw, u.salt) == u.hash) { fails.remove(key); return LoginCheck.Ok(u) }
        val n = if (until != 0L) 1 else tries + 1
        fails[key] = if (n >= MAX_TRIES) 0 to now + LOCK_SECONDS * 1000 else n to 0L
        return if (n >= MAX_TRIES) LoginCheck.Locked(LOCK_SECONDS) else LoginCheck.Wrong
    }

    /** False when the password is shorter than 4 or the user doesn't exist. */
    fun setPassword(id: String, pw: String, mustChange: Boolean): Boolean {
        val u = find(id) ?: return false
        if (pw.length < 4) return false
        save(users.map { if (it.id == u.id) hashed(it.copy(mustChange = mustChange), pw) else it })
        return true
    }

    /** Null when added; else "ID", "SHORT" or "EXISTS". */
    fun add(id: String, name: String, pw: String, admin: Boolean): String? {
        val nid = id.trim()
        if (!nid.matches(Regex("[A-Za-z0-9._-]{2,20}"))) return "ID"
        if (pw.length < 4) return "SHORT"
        if (find(nid) != null) return "EXISTS"
        save(users + hashed(AppUser(nid.uppercase(), name.trim(), admin, mustChange = true), pw))
        return null
    }

    /** Null when deleted; "LASTADMIN" when it is the only administrator. */
    fun delete(id: String): String? {
        val u = find(id) ?: return null
        if (u.admin && users.count { it.admin } <= 1) return "LASTADMIN"
        save(users.filter { it.id != u.id })
        return null
    }

    private fun hashed(u: AppUser, pw: String): AppUser {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return u.copy(salt = salt, hash = hashOf(pw, salt))
    }

    private fun hashOf(pw: String, salt: String): String {
        val spec = PBEKeySpec(pw.toCharArray(), salt.toByteArray(), 10_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return key.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val KEY = "users"
        const val SEED_ID = "ADMIN"
        const val SEED_PASSWORD = "1234"
        const val MAX_TRIES = 5
        const val LOCK_SECONDS = 60L
    }
}
