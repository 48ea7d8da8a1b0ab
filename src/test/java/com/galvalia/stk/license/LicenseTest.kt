/*
 * Checks how LicenseManager works out trial, expiry and block states under Robolectric. Each test
 * sets the package's first-install time and builds managers on the same context. It then calls
 * refreshLocal, or check against a Stub server and against a closed port, and asserts the state
 * and message. A second manager built after the blocked call shows whether the block was stored
 * beyond the first manager.
 */
package com.galvalia.stk.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.Stub
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.I18n
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /** The host's part: Android records when the app was installed. */
    private fun installedDaysAgo(days: Long) {
        // 86_400_000 ms is one day, so 5 puts the install time five days before now.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).firstInstallTime =
            System.currentTimeMillis() - days * 86_400_000L
    }

    private fun manager(url: String) =
        LicenseManager(ctx, AppPrefs(ctx).apply { licUrl = url }, CoroutineScope(Dispatchers.Default))

    /**
     * The assertions match English message texts, so the language is fixed before each test.
     */
    @Before fun english() { I18n.lang = "en" }

    @Test fun firstRunIsThirtyDayTrialFromInstall() {
        installedDaysAgo(5)
        val lm = manager("")
        assertEquals(LicStatus.TRIAL, lm.state.status)
        // Installed 5 days ago, the 30-day trial leaves 30 − 5 = 25 days.
        assertEquals(25, lm.state.daysLeft)
        assertFalse(lm.state.locked || lm.state.confirmed)
        // 31 days is past the 30-day trial, and refreshLocal recomputes the state from the new
        // install time.
        installedDaysAgo(31)
        lm.refreshLocal()
        assertEquals(LicStatus.EXPIRED, lm.state.status)
        assertTrue(lm.state.locked)
    }

    @Test fun deviceBlockOutlivesTheCallAndOutagesAreCounted() {
        installedDaysAgo(1)
        Stub.start("licence", "--error", "device_blocked").use { stub ->
            val lm = manager(stub.url + "crm/api/v1/app/license")
            assertTrue(runBlocking { lm.check() }!!.startsWith("This device is blocked"))
            assertTrue(lm.state.locked)
        }
        // Binding port 0 and closing the socket gives a port with no listener, so the connection
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        val lm = manager("http://127.0.0.1:$closed/crm/api/v1/app/license")
        // A new manager already reports REVOKED, so the block from the stub call was kept after
        // the first manager was gone.
        assertEquals(LicStatus.REVOKED, lm.state.status)
        lm.refreshLocal()
        assertEquals(LicStatus.REVOKED, lm.state.status)
        assertTrue(runBlocking { lm.check() }!!.startsWith("Cannot reach the license server"))
        // The unreachable server is counted, so one failed check gives 1.
        assertEquals(1, lm.failedChecks)
    }
}
