/*
 * Shows review instructions as one item in a lazy list. It explains what ticking does, what plus
 * and minus quantities mean, and which location the adjustment covers.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.util.tr

// 审核说明。
@Composable
internal fun LazyItemScope.ReviewHintItem(one: PendingAdj) {
    // The location is appended after the tr result as stored, so it ends the sentence in both
    // wordings.
    Text(
        tr(
            "勾选要调整的商品。正数 = 加进库存，负数 = 从库存扣除。仓位 ",
            "Tick the items to adjust. Plus = added to stock, minus = taken out. Location "
        )
                + one.location,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
