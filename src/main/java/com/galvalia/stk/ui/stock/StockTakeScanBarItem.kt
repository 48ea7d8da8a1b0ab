/*
 * Puts the scan bar into a lazy list and routes its two kinds of input. A typed or scanned code is
 * looked up by StockTakeScanLookup in a new coroutine on scope. An item picked directly goes
 * straight to stockTakeScreenOnHit. The bar shows whatever message msg currently holds.
 */
package com.galvalia.stk.ui.stock

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.StockRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StockTakeScanBarItem(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val repo: StockRepository,
    private val ctx: Context,
    private val msg: MutableState<Pair<Boolean, String>?>,
    private val s: MutableState<TakeSession?>,
    private val dirty: MutableState<Boolean>,
    private val asking: MutableState<ScanHit?>
) {
    @Composable
    fun LazyItemScope.Item() {
        // A picked item is counted as one of its base unit, so the bar builds ScanHit(item,
        // item.baseUom, 1.0) itself. A code first needs the suspending repository lookup, which is
        // why that path runs inside scope.launch.
        ScanBar(
            container,
            onCode = { code -> scope.launch { StockTakeScanLookup(repo, code, ctx, container, msg, s, scope, dirty, asking).run() } },
            onItem = { item ->
                stockTakeScreenOnHit(ctx, container, msg, s, scope, dirty, repo, asking, ScanHit(item, item.baseUom, 1.0))
            },
            message = msg.value
        )
    }
}
