package com.galvalia.stk

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.stk.cloud.CloudSync
import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.remote.GatewayClient
import com.galvalia.stk.data.repo.DemoStockRepository
import com.galvalia.stk.data.repo.GatewayStockRepository
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.data.session.SessionStore
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.data.settings.ServerSettings
import com.galvalia.stk.data.users.UserStore
import com.galvalia.stk.license.LicenseManager
import com.galvalia.stk.ui.login.loginStoppedText
import com.galvalia.stk.update.UpdateManager
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the app-wide services and shared UI state. */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failing child from cancelling the heartbeat loop and the other jobs.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val session = SessionStore(context)
    val settings = ServerSettings(context)
    val users = UserStore(context)
    val prefs = AppPrefs(context)
    val cloud = CloudSync(appContext, prefs, "citsstk", BuildConfig.VERSION_NAME)

    var notice by mutableStateOf<String?>(null)

    /** Local accounts are used whenever demo mode is off. */
    val localAuth get() = !settings.demoMode

    val isDemo get() = settings.demoMode

    /** Demo mode treats every user as admin; otherwise the user store decides. */
    fun isAdmin(username: String): Boolean =
        !localAuth || users.isAdmin(username)

    /** Periodic cloud heartbeat outside demo mode; a returned reason stops the session. */
    init {
        // Re-check the server on a 3-minute interval.
        appScope.launch {
            while (true) {
                delay(180_000)
                // Demo mode is re-read every tick, and a thrown heartbeat is swallowed so the loop
                // keeps running; only a returned reason stops the session.
                if (!settings.demoMode) runCatching { cloudSync() }.getOrNull()?.let { cloudBlocked(it) }
            }
        }
    }

    val updater = UpdateManager(appContext, prefs, appScope)
    val license = LicenseManager(appContext, prefs, appScope).also {
        // License checks use the current account book; demo mode has none.
        it.bookProvider = { if (settings.demoMode) "" else settings.accountBookId }
    }

    /** Pending summary counts reported by the repository. */
    var pending by mutableStateOf(Triple(0, 0, 0))
        private set

    private var repo: StockRepository? = null
    private var repoKey = ""
    private var pendingAt = 0L
    var syncTick by mutableStateOf(0)
        private set

    /**
     * Run a cloud heartbeat for the signed-in user. Returns a reason to stop the
     * session, or null to carry on.
     */
    private suspend fun cloudSync(): String? {
        // If the username can't be read or is blank, no session is ensured but the sync still
        // runs.
        runCatching { session.session.firstOrNull()?.username }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { cloud.ensureSession(it) }
        return cloud.sync()
    }

    /** Shows why the session was stopped, signs out and reports the logout to the cloud. */
    private suspend fun cloudBlocked(why: String) {
        // notice is Compose state, so it is written on the main thread.
        withContext(Dispatchers.Main) { notice = loginStoppedText(why) }
        session.clear()
        cloud.logoutEvent()
        runCatching { cloud.sync() }
    }

    /** Time of the last cloud heartbeat started by backgroundSync. */
    private var lastCloud = 0L

    /** Fire a cloud heartbeat right away and apply its result. */
    fun cloudSoon() {
        appScope.launch { runCatching { cloudSync() }.getOrNull()?.let { cloudBlocked(it) } }
    }

    /** Refreshes the pending summary, at most every two minutes unless forced. */
    suspend fun refreshPending(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // The timestamp is set before the fetch, so a failed fetch also waits two minutes unless
        // forced, e.g. a call at 0s and again at 60s fetches only once.
        if (!force && now - pendingAt < 120_000) return
        pendingAt = now
        getRepository().pendingSummary().onSuccess { p ->
            withContext(Dispatchers.Main) { pending = p }
        }
    }

    /** User stamp: up to ten upper-case characters of the user name plus the last four of this device's id. */
    fun who(user: String): String =
        user.uppercase().take(10) + "." + prefs.deviceId.takeLast(4)

    /** Id of the form PREFIX-<upper-case base-36 time><4 random characters>. */
    fun newId(prefix: String): String {
        // For example, newId("INV") gives "INV-" followed by the current millis in base 36 and the
        // first four UUID characters.
        val time = System.currentTimeMillis().toString(36).uppercase()
        return "$prefix-" + time + UUID.randomUUID().toString().take(4).uppercase()
    }

    /**
     * Callers on appScope and the UI can race here; the lock makes them share one repository per
     * key instead of each building its own.
     */
    @Synchronized
    fun getRepository(): StockRepository {
        // The repository is rebuilt whenever this key changes, so switching demo mode or changing
        // the settings fingerprint swaps to a different store on the next call.
        val key = if (settings.demoMode) "demo" else settings.fingerprint
        if (repo == null || key != repoKey) {
            repo = when {
                settings.demoMode -> DemoStockRepository(StockStore(appContext, "demo"))
                else -> {
                    // Each account book and host gets its own local store; the host is reduced
                    // to the lower-hex of its hash code so the name stays filesystem-safe.
                    val bk = settings.accountBookId.take(40) + "_" +
                        Integer.toHexString(settings.host.lowercase(Locale.ROOT).hashCode())
                    val store = StockStore(appContext, bk)
                    try {
                        GatewayStockRepository(
                            GatewayClient(settings, session) { appScope.launch { session.clear() } },
                            store,
                        )
                    } catch (_: IllegalArgumentException) {
                        // The gateway client rejected the settings -> fall back to demo data.
                        DemoStockRepository(store)
                    }
                }
            }
            // The key is recorded only after a repository was built, so if construction throws,
            // the next call retries the build.
            repoKey = key
            // Captured once per build, so the series fallback follows the mode this repository was
            // created for.
            val demo = settings.demoMode
            // Number series honour the user's "number first" prefix preference.
            repo!!.numberFirst = { px -> prefs.numberFirst(px) }
            // Document numbers carry the series from the license. If the cached license has
            // none, check the license first; demo falls back to "A01".
            repo!!.seriesProvider = {
                var s = license.state.series
                if (s.isBlank()) { withContext(Dispatchers.Main) { license.check() }; s = license.state.series }
                if (s.isBlank()) (if (demo) "A01" else "") else s
            }
        }
        return repo!!
    }

    /** The repository for the current mode and settings (see [getRepository]). */
    val repository: StockRepository
        @JvmName("repository") get() = getRepository()

    suspend fun changed() {
        withContext(Dispatchers.Main) { syncTick++ }
    }

    private var lastBgSync = 0L

    /**
     * Cloud heartbeat at most every two minutes and a stock pull at most every ten
     * (force=true bypasses both). The master data is re-synced when it is older than
     * six hours, has never been synced, or force is set.
     */
    fun backgroundSync(force: Boolean = false) {
        // The heartbeat throttle is separate from the stock pull, so the early return below never
        // skips a due heartbeat.
        if (!settings.demoMode && (System.currentTimeMillis() - lastCloud > 120_000 || force)) {
            lastCloud = System.currentTimeMillis()
            cloudSoon()
        }
        val now = System.currentTimeMillis()
        if (!force && now - lastBgSync < 10 * 60_000L) return
        lastBgSync = now
        appScope.launch {
            val r = getRepository()
            val m = r.store.master()
            // 6 * 3600_000 is 21,600,000 ms; master data synced seven hours ago is pulled again.
            if (force || m.syncedAt == 0L || now - m.syncedAt > 6 * 3600_000L)
                runCatching { r.syncMaster() }
            // Runs even when the master sync failed, so observers always re-read after a
            // background pass.
            changed()
        }
    }

    /** Clears the session and reports the logout to the cloud. */
    fun logout() {
        appScope.launch {
            session.clear()
            cloud.logoutEvent()
            runCatching { cloud.sync() }
            session.clear()
        }
    }
}
