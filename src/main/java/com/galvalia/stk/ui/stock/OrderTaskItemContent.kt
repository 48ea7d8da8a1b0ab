/*
 * Renders the header card of an order task inside a lazy list from two session states shared with
 * the caller. When a receive session is set, it shows the PO or a direct-receiving label, the
 * supplier and an editable supplier DO number. Each edit to that number goes back into the shared
 * receive state and is saved through the repository on the given scope. When a check session is
 * set, it shows the SO number, the customer and a packing hint. Both blocks show if both states
 * hold a value, and neither shows if both are null.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.util.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The two MutableState holders belong to the caller, so writes made here are seen by every other
 * reader of them.
 */
class OrderTaskItemContent(
    private val rs: MutableState<ReceiveSession?>,
    private val scope: CoroutineScope,
    private val repo: StockRepository,
    private val cs: MutableState<CheckSession?>,
) {
                /**
                 * Reads rs and cs during composition, so Compose recomposes the card whenever
                 * either state changes.
                 */
                @Composable
                fun LazyItemScope.Content() {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                        Column(
                            Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The receive block is skipped while no receive session is set.
                            rs.value?.let { r ->
                                Text(
                                    if (r.poNo.isBlank()) "没有 PO（直接收货）".tr("No PO (direct receiving)") else r.poNo,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Text(
                                    "${r.supplierName}  ·  ${r.supplierCode}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Keyed on r.id, so the typed text survives recomposition for the
                                // same session. It is reset from the stored value only when a
                                // session with another id arrives.
                                val supplierDoNo = remember(r.id) { mutableStateOf(r.supplierDoNo) }
                                // Input is cut to its first 50 characters before storing, so
                                // pasting 60 characters keeps 50. The session is read again from
                                // rs at edit time, so the copy carries its latest other fields.
                                OutlinedTextField(
                                    value = supplierDoNo.value,
                                    onValueChange = {
                                        supplierDoNo.value = it.take(50)
                                        rs.value?.let { s ->
                                            val updated = s.copy(supplierDoNo = supplierDoNo.value)
                                            // The shared state is updated before the save starts,
                                            // so the field shows the new text without waiting for
                                            // storage.
                                            rs.value = updated
                                            // Each edit launches its own save of that edit's copy
                                            // on the caller's scope.
                                            scope.launch { repo.saveReceive(updated) }
                                        }
                                    },
                                    label = { Text("Supplier DO No.") },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // This block does not depend on the receive block and also shows when
                            // both sessions are set.
                            cs.value?.let { c ->
                                Text(
                                    c.soNo,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Text(
                                    "${c.customerName}  ·  ${c.customerCode}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Shown only with a check session, as a reminder that every
                                // scanned quantity must match before a Delivery Order can be made.
                                Text(
                                    "把要出的货逐件扫描，数量全部相符才能生成 Delivery Order。".tr(
                                        "Scan every item being packed. A Delivery Order can be made when all quantities match."
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
}
