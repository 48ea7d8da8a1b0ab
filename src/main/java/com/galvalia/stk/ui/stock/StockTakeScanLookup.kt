/*
 * Resolves one scanned code through the repository and reports the outcome. On a match, the hit
 * and the screen's shared states go to stockTakeScreenOnHit. On failure, the failure sound is
 * played and the error text is shown. run suspends, so it must be called from a coroutine.
 */
package com.galvalia.stk.ui.stock

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.StockRepository
import kotlinx.coroutines.CoroutineScope

class StockTakeScanLookup(
    private val repo: StockRepository,
    private val code: String,
    private val ctx: Context,
    private val container: AppContainer,
    private val msg: MutableState<Pair<Boolean, String>?>,
    private val s: MutableState<TakeSession?>,
    private val scope: CoroutineScope,
    private val dirty: MutableState<Boolean>,
    private val asking: MutableState<ScanHit?>
) {
    suspend fun run() {
        repo.findScan(code)
            .onSuccess { hit ->
                stockTakeScreenOnHit(ctx, container, msg, s, scope, dirty, repo, asking, hit)
            }
            .onFailure { e ->
                Feedback.play(ctx, container.prefs.scanSound, false)
                // The false half marks the message as a failure; an exception without a message
                // shows empty text.
                msg.value = false to (e.message ?: "")
            }
    }
}
