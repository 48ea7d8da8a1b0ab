/*
 * Renders a stock-check screen: a scan bar at the top, then either the chosen item's card and
 * per-location balance content or a prompt to scan or search. All screen state lives in remembered
 * MutableState holders that are handed to child composables so they can both read and write it.
 * show() selects an item, resets the result state and loads balances in a coroutine.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.CenterMessage
import com.galvalia.stk.util.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun StockCheckScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each holder is remembered, so it survives recomposition but is reset when the screen leaves
    // composition.
    val itemState = remember { mutableStateOf<StockItem?>(null) }
    val scannedUom = remember { mutableStateOf("") }
    val bals = remember { mutableStateOf<List<LocBal>?>(null) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Reading through the delegate makes the list recompose whenever itemState changes.
    val item by itemState

    Scaffold(topBar = { BlueTopBar(tr("查库存", "Stock Check"), onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The scan bar receives the shared holders and the composition-bound scope, so it can
            // change the selection and start loads.
            item { with(ScanBarItem(container, scope, context, msg, itemState, scannedUom, bals, err, loading)) { Content() } }
            // With no item selected, the elvis branch adds a single prompt row in place of the two
            // item rows.
            item?.let { i ->
                item { StockItemCard(i, scannedUom) }
                item { StockCheckItemContent(i, container, loading, err, bals) }
            } ?: item { CenterMessage(tr("扫码或搜索商品，查看各仓位的库存", "Scan or search an item to see its stock at each location")) }
        }
    }
}

// Selects the item and loads its per-location balances in the background.
internal fun show(
    scope: CoroutineScope, item: MutableState<StockItem?>, scannedUom: MutableState<String>,
    bals: MutableState<List<LocBal>?>, err: MutableState<String?>, loading: MutableState<Boolean>,
    container: AppContainer, i: StockItem, uom: String,
) {
    // Clearing bals and err first keeps the previous item's balances or error from showing while
    // the new load runs.
    item.value = i; scannedUom.value = uom; bals.value = null; err.value = null; loading.value = true
    scope.launch {
        // On failure, err receives the exception message, which may be null.
        container.repository.balances(i).onSuccess { bals.value = it }.onFailure { err.value = it.message }
        // Runs after either outcome, so the loading flag is always cleared unless the coroutine is
        // cancelled.
        loading.value = false
    }
}
