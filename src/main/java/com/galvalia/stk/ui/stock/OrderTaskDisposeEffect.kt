package com.galvalia.stk.ui.stock

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.repo.StockRepository
import kotlinx.coroutines.launch

// 离开页面时：若收货会话（且无供应商单号）或盘点会话没有任何已完成数量，则在应用作用域中处理该任务。
class OrderTaskDisposeEffect(
    private val container: AppContainer,
    private val rsState: MutableState<ReceiveSession?>,
    private val csState: MutableState<CheckSession?>,
    private val repo: StockRepository,
    private val taskId: String,
) : DisposableEffectResult {
    override fun dispose() {
        val r = rsState.value
        val c = csState.value
        // Done quantities at or below 1e-9 count as zero, absorbing floating-point rounding;
        // either session qualifying is enough.
        val unchanged =
            (r != null && r.lines.none { it.done > 1e-9 } && r.supplierDoNo.isBlank()) ||
                (c != null && c.lines.none { it.done > 1e-9 })
        if (unchanged) {
            // Launched on the app scope so the deletion is not tied to this screen's disposal.
            container.appScope.launch { deleteOrderTask(repo, taskId, container) }
        }
    }
}

/** Drops the untouched session [taskId] from the local tasks, then signals the change. */
private suspend fun deleteOrderTask(repo: StockRepository, taskId: String, container: AppContainer) {
    repo.deleteTask(taskId)
    container.changed()
}
