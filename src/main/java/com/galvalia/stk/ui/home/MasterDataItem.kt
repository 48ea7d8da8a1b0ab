/*
 * Renders the master-data summary card on the home grid, with a button that starts a sync. The
 * card reads shared mutable states owned by the caller: the cached master data, a sync-in-progress
 * flag and an optional result message. Reading these states while composing redraws the card
 * whenever `sync` or other code updates them. While the flag is true, a spinner replaces the
 * button, so a new sync cannot be started from this card.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

import kotlinx.coroutines.CoroutineScope

        /**
         * Holds only references to caller-owned state and never writes to it here; all writes
         * happen in `sync` or elsewhere.
         */
        internal class MasterDataItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val masterState: MutableState<MasterCache>,
    private val syncMsgState: MutableState<Pair<Boolean, String>?>,
    private val syncingState: MutableState<Boolean>,
) {
    /**
     * Builds the card. Every label is produced by `tr`, which picks one of its two string
     * arguments.
     */
    @Composable
    fun Item(itemScope: LazyGridItemScope) {
        with(itemScope) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The weight makes the text column fill the leftover width, which pushes the
                    // spinner or button to the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            tr(
                                "商品 " + masterState.value.items.size + " · 仓位 " +
                                        masterState.value.locations.size + " · 供应商 " +
                                        masterState.value.suppliers.size,
                                "${masterState.value.items.size} items · " +
                                        "${masterState.value.locations.size} locations · " +
                                        "${masterState.value.suppliers.size} suppliers"
                            ),
                            fontWeight = FontWeight.SemiBold
                        )
                        // A `syncedAt` of zero or less counts as never synced. For example, 0
                        // gives "Last sync never", while any positive timestamp is formatted
                        // through `Dates.dateTime`.
                        Text(
                            tr(
                                "上次同步 ",
                                "Last sync "
                            ) + (if (masterState.value.syncedAt > 0) Dates.dateTime(masterState.value.syncedAt) else tr(
                                "未同步",
                                "never"
                            )),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // When the pair is null, no message line is shown. Otherwise `ok` picks
                        // the colour: true gives a fixed green, and false gives the theme's error
                        // colour.
                        syncMsgState.value?.let { (ok, m) ->
                            Text(
                                m,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    if (syncingState.value) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        // Keyed on `scope` and `container`, the same click lambda is reused across
                        // recompositions until one of them changes.
                        TextButton(onClick = remember(scope, container) {
                            { sync(scope, syncingState, syncMsgState, container) }
                        }) { Text(tr("同步", "Sync")) }
                    }
                }
            }
        }
    }
}
