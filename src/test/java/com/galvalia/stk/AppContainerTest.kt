/*
 * Checks how AppContainer wires its parts under Robolectric. A forced background sync whose
 * heartbeat finds the phone blocked at the portal stub ends the session, sets the notice and
 * reports the logout back. The repository it hands out follows demo mode and the connection
 * settings, and it keeps one instance until a setting changes. Waits on the session flow go
 * through onWorker, so work posted to the main looper can still run.
 */
package com.galvalia.stk

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.data.repo.DemoStockRepository
import com.galvalia.stk.data.repo.GatewayStockRepository
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.ui.AppTest
import com.galvalia.stk.ui.login.loginStoppedText
import java.net.URL
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppContainerTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun heartbeatAppliesAPhoneBlock() = Stub.start("portal").use { stub ->
        val c = AppContainer(ctx)
        c.prefs.saveUpdateUrl(stub.url)
        c.settings.demoMode = false
        onWorker { c.session.save(Session("local-1", "ANN", "Ann")) }
        // Blocks this device at the portal before the sync, so the heartbeat that force = true
        // sets off meets the block.
        URL(stub.url + "admin/block?deviceId=${c.prefs.deviceId}").readText()

        c.backgroundSync(force = true)
        // The session is cleared off this thread, so the test polls the flow until it empties
        // instead of reading it once right after backgroundSync.
        onWorker { while (c.session.session.first() != null) Thread.sleep(20) }
        assertEquals(loginStoppedText("phone"), c.notice)
        assertTrue(c.cloud.deviceBlocked)
        onWorker {
            // The portal's state shows a logout for this device only once the app has reported
            // one, so the loop waits for that call to arrive.
            while (!URL(stub.url + "admin/state?deviceId=${c.prefs.deviceId}").readText().contains("logout")) Thread.sleep(20)
        }
        assertNull(onWorker { c.session.session.first() })
    }

    @Test fun repositoryFollowsDemoModeAndSettings() {
        val c = AppContainer(ctx)
        c.prefs.licUrl = AppTest.licence.url + "crm/api/v1/app/license"
        val demo = c.repository
        assertTrue(demo is DemoStockRepository)
        assertSame(demo, c.repository)
        c.settings.demoMode = false
        c.settings.host = "http://127.0.0.1:9/"
        c.settings.accountBookId = "BOOK1"
        val gw = c.repository
        assertTrue(gw is GatewayStockRepository)
        assertSame(gw, c.repository)
        // A different account book must produce a new repository rather than the cached one.
        c.settings.accountBookId = "BOOK2"
        assertNotSame(gw, c.repository)
        c.settings.accountBookId = ""
        assertTrue("unusable settings fall back to demo data", c.repository is DemoStockRepository)
        c.settings.demoMode = true
        // Back in demo mode, the test expects the series A01 from the licence server set through
        // licUrl at the start.
        assertEquals("A01", onWorker { c.repository.seriesProvider() })
    }
}
