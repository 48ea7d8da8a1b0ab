/*
 * Checks store rules directly. UserStore refuses an id that is already taken in any letter case,
 * and it refuses to delete the last admin. ServerSettings' fingerprint changes with each
 * connection field but not with demo mode. StockStore leaves a task file it cannot decode
 * untouched when an update fails.
 */
package com.galvalia.stk.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.settings.ServerSettings
import com.galvalia.stk.data.users.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Store rules that no screen reaches. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun aUserIdIsTakenOnceAndTheLastAdminStays() {
        val users = UserStore(ctx)
        assertNull(users.add("ann", "Ann", "abcd", false))
        // EXISTS for "ANN" after "ann" shows that ids are compared without regard to case.
        assertEquals("EXISTS", users.add("ANN", "Ann", "abcd", false))
        // The seed user is the only admin here, so deleting it is refused with LASTADMIN.
        assertEquals("LASTADMIN", users.delete(UserStore.SEED_ID))
    }

    @Test fun eachConnectionFieldButNotDemoModeChangesTheFingerprint() {
        val s = ServerSettings(ctx)
        val fps = mutableSetOf(s.fingerprint)
        s.demoMode = false
        assertEquals("demo mode is not a connection field", 1, fps.apply { add(s.fingerprint) }.size)
        s.host = "http://127.0.0.1:9/"; fps += s.fingerprint
        s.accountBookId = "BOOK"; fps += s.fingerprint
        s.clientId = "id"; fps += s.fingerprint
        s.clientSecret = "pw"; fps += s.fingerprint
        s.gatewayToken = "tok"; fps += s.fingerprint
        // The starting value plus five field changes give six distinct fingerprints, and the
        // demo-mode switch added none.
        assertEquals(6, fps.size)
    }

    @Test fun aTaskFileThatWontDecodeIsNotWrittenOver() {
        val store = StockStore(ctx, "B1")
        val f = File(ctx.filesDir, "stk/B1/tasks.json").apply { writeText("{\"takes\": 5}") }
        // The file's JSON does not decode as a task file, so updateTasks fails before writing.
        // Even an identity update must leave the bytes as they were.
        assertTrue(runCatching { runBlocking { store.updateTasks { it } } }.isFailure)
        assertEquals("{\"takes\": 5}", f.readText())
    }
}
