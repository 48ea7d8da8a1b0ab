package com.galvalia.stk.ui.stock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.util.tr

import kotlinx.coroutines.launch

@Composable
fun StockCheckScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var item by remember { mutableStateOf<StockItem?>(null) }
    var scannedUom by remember { mutableStateOf("") }
    var bals by remember { mutableStateOf<List<LocBal>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Selects the item and loads its per-location balances in the background.
    fun show(i: StockItem, uom: String) {
        // Clear the previous item's balances and error before loading, so a new scan never shows
        // the last item's rows. Setting loading first also hides the empty-stock text until the
        // request ends.
        item = i; scannedUom = uom; bals = null; err = null; loading = true
        // This scope belongs to the composition, so the request is cancelled if the screen leaves
        // it.
        scope.launch {
            container.repository.balances(i).onSuccess { bals = it }.onFailure { err = it.message }
            // Runs after success or failure, so the spinner always stops once the request returns.
            loading = false
        }
    }

    Scaffold(topBar = { BlueTopBar(tr("查库存", "Stock Check"), onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The lookup row is always first, so scanning stays available whether or not an item
            // is selected.
            item {
                ItemLookup(
                    cards = container.cardsController,
                    onFound = { i, uom -> show(i, uom) },
                    message = msg,
                    onMessage = { msg = it },
                )
            }
            // let returns the result of its last item call, which is never null, so the elvis
            // branch runs only when no item is selected and shows the scan hint.
            item?.let { i ->
                item {
                    Field(tr("供应商代码", "Vendor Code"), i.vendorCode)
                    Spacer(Modifier.height(6.dp))
                    Field(tr("商品型号", "SKU"), i.sku)
                    Spacer(Modifier.height(6.dp))
                    // An empty scanned unit is shown as PCS.
                    Field(tr("接收单位", "Received as"), "${scannedUom.ifEmpty { "PCS" }} (conv=1)", mono = false)
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (loading) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        }
                        err?.let { error -> Text(error, color = Error, style = MaterialTheme.typography.bodySmall) }
                        // The empty-stock text shows only once loading has ended without an error.
                        // Without these checks it would flash during the load or appear next to an
                        // error.
                        if (bals.isNullOrEmpty() && !loading && err == null) {
                            Text(tr("该物料暂无库存", "No stock for this item yet"), color = TextSecondary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                        }
                        (bals ?: emptyList()).forEach { b ->
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Card), border = BorderStroke(1.dp, BorderColor)) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(b.locationCode, fontWeight = FontWeight.SemiBold)
                                        Text("UOM(PCS) · 最小单位", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                                    }
                                    Text("${fmt(lineQty(b.qty, b.qtyInputUom))} PCS", fontWeight = FontWeight.Bold, color = PrimaryBlue)
                                }
                            }
                        }
                    }
                }
            } ?: item { scanHint { _, _ -> } }
        }
    }
}
