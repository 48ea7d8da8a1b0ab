/*
 * Builds the pending-work banner for the home grid, filling its text from pend and the three
 * counts in container.pending, and sends HomeAction.Pending when opened.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galvalia.stk.AppContainer
import com.galvalia.stk.util.tr

context(_: LazyGridItemScope)
@Composable
fun PendingBannerItem(pend: Int, container: AppContainer, onAction: (HomeAction) -> Unit) {
    // pend is shown as passed in, not summed from the triple's counts.
    val text = tr(
        "待处理 $pend 项：收货审批 ${container.pending.first} · 盘点任务 ${container.pending.second} · 待调整 ${container.pending.third}",
        "$pend waiting: GRN approval ${container.pending.first} · stock take ${container.pending.second} · adjustment ${container.pending.third}"
    )
    Banner(text, tr("查看", "Open"), Color(0xFFFFF4E0), Color(0xFF7A4500)) { onAction(HomeAction.Pending) }
}
