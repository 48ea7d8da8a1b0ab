/*
 * Connects the scan bar to the shared state cells of the stock check screen. A scanned code is
 * looked up through the repository, while an item picked from the bar is shown straight away. Both
 * paths clear the message cell and pass an item, a unit of measure and every state cell to show.
 */
package com.galvalia.stk.ui.stock

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.StockItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item holding the scan bar; the state cells are shared with the enclosing stock check screen.
internal class ScanBarItem(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val msg: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val item: androidx.compose.runtime.MutableState<StockItem?>,
    private val scannedUom: androidx.compose.runtime.MutableState<String>,
    private val bals: androidx.compose.runtime.MutableState<List<LocBal>?>,
    private val err: androidx.compose.runtime.MutableState<String?>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The remembered lambda is rebuilt only when scope, container or ctx change.
        val scanByCode: (String) -> Unit = remember(scope, container, ctx) {
            { code: String ->
                scope.launch {
                    // The lookup runs in a coroutine on scope, so scanByCode returns before the
                    // result arrives.
                    container.repository.findScan(code).onSuccess {
                        Feedback.play(ctx, container.prefs.scanSound, true)
                        msg.value = null
                        // The unit comes from the scan result, whereas a picked item falls back to
                        // its base unit.
                        show(scope, item, scannedUom, bals, err, loading, container, it.item, it.uom)
                    }.onFailure {
                        Feedback.play(ctx, container.prefs.scanSound, false)
                        // A failure without a message still sets msg, with an empty string paired
                        // with false.
                        msg.value = false to (it.message ?: "")
                    }
                }
            }
        }
        // No ctx key is needed here, since picking plays no feedback sound.
        val selectItem: (StockItem) -> Unit = remember(scope, container) {
            { picked: StockItem ->
                msg.value = null
                show(scope, item, scannedUom, bals, err, loading, container, picked, picked.baseUom)
            }
        }
        // The message is read here, so any change to msg recomposes this item.
        ScanBar(container, scanByCode, selectItem, msg.value)
    }
}
