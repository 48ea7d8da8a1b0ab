package com.galvalia.stk.ui.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.StockRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps one session card; every MutableState is passed through, so edits made inside the card
 * write to the caller's state.
 */
class StockTakeCardItem(
    private val shared: Boolean,
    private val cur: TakeSession,
    private val scope: CoroutineScope,
    private val repo: StockRepository,
    private val container: AppContainer,
    private val locations: MutableState<List<CodeName>>,
    private val pickLocation: MutableState<Boolean>,
    private val s: MutableState<TakeSession>,
    private val dirty: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Item() {
        // Surface colour keeps the card on the theme's plain background.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            StockTakeCardContent(shared, cur, scope, repo, container, locations, pickLocation, s, dirty)
        }
    }
}
