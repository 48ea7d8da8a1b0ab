/*
 * Cancels the count task for the given key, then calls the container's changed and onBack, or
 * stores the failure message in err.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.repo.StockRepository

internal suspend fun cancelCountReview(repo: StockRepository, key: Long, container: AppContainer, onBack: () -> Unit, err: MutableState<String?>) {
    // The outcome arrives as a Result, so a failure sets err, possibly to null.
    repo.cancelCountTask(key)
        .onSuccess {
            container.changed()
            onBack()
        }.onFailure { err.value = it.message }
}
