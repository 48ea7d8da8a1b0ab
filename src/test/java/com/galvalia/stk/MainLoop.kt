package com.galvalia.stk

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] on a worker thread while the test (main) thread idles its looper, so code that
 * hops to Dispatchers.Main can finish under Robolectric. Returns its result or throws its error.
 */
fun <T> onWorker(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    val until = System.currentTimeMillis() + 30_000
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}
