package com.galvalia.stk.ui.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.util.tr

import kotlin.jvm.functions.Function3

// 审核说明。
private class ReviewHintItem(private val one: PendingAdj) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Skips the hint when nothing changed and the composer allows skipping.
        if (p3 and 0x11 == 0x10 && p2.skipping) {
            p2.skipToGroupEnd(); return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                1935760523, p3, -1,
                "com.galvalia.stk.ui.stock.AdjustScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdjustScreen.kt:121)"
            )
        }

        // Both language strings end with a space, so the location is appended straight after the
        // label; a blank location leaves the label ending in a space.
        Text(
            tr(
                "勾选要调整的商品。正数 = 加进库存，负数 = 从库存扣除。仓位 ",
                "Tick the items to adjust. Plus = added to stock, minus = taken out. Location "
            )
                    + one.location,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
