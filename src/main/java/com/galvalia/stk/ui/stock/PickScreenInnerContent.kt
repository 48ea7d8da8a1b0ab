/*
 * Draws the bottom panel of the pick screen: a progress bar built from the pick rows, a
 * ready-versus-open order count with a status line, and a confirm button. The caller owns both
 * MutableState flags. The button only sets `confirm` to true, while `busy` is only read here to
 * disable the button.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.stk.data.model.PickOrder
import com.galvalia.stk.util.tr

// Overall pick progress, a status line and the button that opens the confirm dialog.
@Composable
internal fun PickScreenInnerContent(
    rows: List<PickRow>,
    ready: List<PickOrder>,
    over: Boolean,
    openOrders: List<PickOrder>,
    syncNote: String,
    confirm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val totalNeed = rows.fold(0.0) { a, row -> a + row.need }
        // Each row's picked amount is capped at its need, so over-picking one row cannot make up
        // for short rows. For example, rows (need 4, got 6) and (need 4, got 0) give 4/8 = 0.5
        // rather than 6/8 = 0.75.
        val totalGot = rows.fold(0.0) { a, row -> a + minOf(row.got, row.need) }
        // The zero-need guard keeps an empty or all-zero list at 0 instead of dividing 0 by 0.
        LinearProgressIndicator(
            progress = { if (totalNeed <= 0) 0f else (totalGot / totalNeed).toFloat() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the width the button does not take.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tr(
                        "可出货 ${ready.size} / ${openOrders.size} 张",
                        "Ready ${ready.size} / ${openOrders.size} order(s)"
                    ),
                    fontWeight = FontWeight.Bold,
                )
                // When items exceed the order, the overflow warning replaces the saved-on-phone
                // note.
                Text(
                    text = if (over) {
                        tr("有商品超出订单数量", "Some items are more than ordered")
                    } else {
                        tr("进度保存在这台手机上", "Progress is saved on this phone")
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (over || syncNote.isNotBlank()) {
                        // Red shows when items exceed the order or when `syncNote` is non-blank,
                        // even though `syncNote`'s text is not displayed here.
                        overRed
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            // The button is enabled only with at least one ready order, no over-quantity and no
            // busy flag.
            Button(
                onClick = {
                    confirm.value = true
                },
                enabled = ready.isNotEmpty() && !over && !busy.value,
            ) { Text(tr("确认可出货", "Confirm ready")) }
        }
    }
}
