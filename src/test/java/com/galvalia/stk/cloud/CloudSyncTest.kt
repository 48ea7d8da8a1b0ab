/*
 * Drives CloudSync against the portal stub in three cases. A backup made on one phone is restored
 * on a second phone after the portal copies it across. Blocks on a user or on a whole phone still
 * hold once the portal is gone. A sign-in check gives up within a bounded time when the portal
 * never answers. Each phone is an AppPrefs pointed at the stub plus its own CloudSync, and admin
 * calls set the stub's state over plain HTTP.
 */
package com.galvalia.stk.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.Stub
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.data.users.UserStore
import com.galvalia.stk.onWorker
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudSyncTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    private fun admin(stub: Stub, call: String) = URL(stub.url + "admin/" + call).readText()

    /**
     * The device id comes from AppPrefs, so a phone built after its preferences are cleared gets a
     * different id, which the second-phone assertion relies on.
     */
    private fun phone(stub: Stub): Pair<AppPrefs, CloudSync> {
        val prefs = AppPrefs(ctx).apply { saveUpdateUrl(stub.url) }
        return prefs to CloudSync(ctx, prefs, "citsstk", "1.4.0")
    }

    @Test fun backupThenRestoreOnSecondDevice() = Stub.start("portal").use { stub ->
        val (a, cloudA) = phone(stub)
        a.saveLocation("WH1")
        UserStore(ctx).add("ann", "Ann", "abcd", false)
        assertTrue(onWorker { cloudA.backupNow() }.bytes > 0)
        assertTrue(cloudA.backupAt > 0)

        // A second phone: none of the first one's settings, a new device id and key.
        for (f in listOf("app", "app_users", "cloud")) ctx.getSharedPreferences(f, 0).edit().clear().commit()
        val (b, cloudB) = phone(stub)
        assertNotEquals(a.deviceId, b.deviceId)
        // The portal copies A's backup to B. B's sync then reports A as pendingFrom, and
        // restoreNow uses it up, so the field becomes null both on the phone and at the portal.
        admin(stub, "copy?from=${a.deviceId}&to=${b.deviceId}")
        onWorker { cloudB.sync() }
        assertEquals(a.deviceId, cloudB.pendingFrom)
        assertTrue(onWorker { cloudB.restoreNow() }.bytes > 0)
        assertNull(cloudB.pendingFrom)

        val restored = AppPrefs(ctx)
        assertEquals("WH1", restored.location)
        // The restore brings back A's location and users but keeps B's own device id.
        assertEquals(b.deviceId, restored.deviceId)
        assertNotNull(UserStore(ctx).find("ann"))
        assertTrue(admin(stub, "state?deviceId=${b.deviceId}").contains("\"pendingFrom\": null"))
    }

    @Test fun loginBlocksHoldWhenThePortalIsGone() {
        val cloud = Stub.start("portal").use { stub ->
            val (p, cloud) = phone(stub)
            admin(stub, "block?deviceId=${p.deviceId}&user=ann")
            // The user check ignores case and outer spaces, so " Ann " matches the block on ann,
            // while bob is not blocked.
            assertEquals("user", onWorker { cloud.checkLogin(" Ann ") })
            assertNull(onWorker { cloud.checkLogin("bob") })
            admin(stub, "block?deviceId=${p.deviceId}")
            assertEquals("phone", onWorker { cloud.checkLogin("bob") })
            cloud
        }
        // With the stub closed, the phone block seen earlier still answers "phone".
        assertEquals("phone", onWorker { cloud.checkLogin("bob") })
    }

    /** A portal that takes the connection and never answers: sign-in's check still ends in about six seconds. */
    @Test fun loginCheckKeepsToItsTimeWhenThePortalIsSilent() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
        val cloud = CloudSync(ctx, AppPrefs(ctx).apply { saveUpdateUrl("http://127.0.0.1:${silent.localPort}/") }, "citsstk", "1.4.0")
        // The ServerSocket takes connections into its backlog but never reads or replies. Only a
        // timeout can end the call, and null is the answer that means no block.
        val t0 = System.currentTimeMillis()
        assertNull(onWorker { cloud.checkLogin("ann") })
        assertTrue(System.currentTimeMillis() - t0 < 10_000)
    }
}
