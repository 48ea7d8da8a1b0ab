/*
 * Runs UpdateManager against a local Stub server started as "portal", once serving a sound release
 * and once with --corrupt. checkAndDownload points AppPrefs at the stub, checks for an update and
 * starts it, then waits for the download to settle. The sound case compares the file with the
 * release's size and SHA-256 and walks the install flow, while the corrupt case expects a Failed
 * state and an empty updates cache.
 */
package com.galvalia.stk.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.Stub
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.onWorker
import com.galvalia.stk.util.I18n
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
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
class UpdateManagerTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * The messages asserted below are English strings, so the language is fixed before each test.
     */
    @Before fun english() { I18n.lang = "en" }

    /** Checks for an update and downloads it as the dialog's button does; returns the end state. */
    private fun checkAndDownload(stub: Stub): Pair<UpdateManager, DownloadState> {
        // SupervisorJob keeps a failed child from cancelling the rest of the scope handed to the
        // manager.
        val um = UpdateManager(ctx, AppPrefs(ctx).apply { saveUpdateUrl(stub.url) }, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        assertEquals(true to "New version v1.5.0", onWorker { um.checkForUpdate() })
        assertTrue(um.dialogVisible)
        return um to onWorker {
            um.startUpdate()
            // The state is polled every 10 ms until it is neither Idle nor Downloading; in these
            // tests that is Ready or Failed.
            while (um.download is DownloadState.Idle || um.download is DownloadState.Downloading) delay(10)
            um.download
        }
    }

    @Test fun newerReleaseIsDownloadedVerifiedAndInstalled() = Stub.start("portal").use { stub ->
        val (um, d) = checkAndDownload(stub)
        val latest = um.available!!.latest!!
        assertFalse(um.available!!.force)
        val file = (d as DownloadState.Ready).file
        assertEquals(latest.size, file.length())
        // Each digest byte is formatted as two lowercase hex digits, so the string can be compared
        // with the release's sha256 text.
        assertEquals(latest.sha256, MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })

        // First the "install unknown apps" page, then the installer on the provider's uri.
        um.install(latest)
        // Installs cannot be requested yet, so install opens the settings page for unknown sources
        // instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).nextStartedActivity.action)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        um.startUpdate()
        val view = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The uri is the file provider's authority plus the updates path and the downloaded file's
        // name, so the installer reads the cached file through the provider.
        assertEquals("content://com.galvalia.stk.fileprovider/updates/${file.name}", view.data.toString())
    }

    @Test fun corruptedDownloadIsRefused() = Stub.start("portal", "--corrupt").use { stub ->
        val (_, d) = checkAndDownload(stub)
        assertEquals("Download failed: the file failed its SHA-256 check", (d as DownloadState.Failed).message)
        // A file that fails its check is removed, leaving the cache's updates folder empty;
        // listFiles()!! also requires that folder to exist.
        assertTrue(File(ctx.cacheDir, "updates").listFiles()!!.isEmpty())
    }
}
