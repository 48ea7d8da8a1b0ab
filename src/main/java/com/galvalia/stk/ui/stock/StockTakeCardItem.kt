/*
 * Shows the header card of one stock take in a lazy list. StockTakeCardItem only holds the
 * screen's shared states and hands them unchanged to StockTakeCardContent inside a
 * surface-coloured Card. The content reads the location list to label the take's location. It sets
 * pickLocation to ask for a location picker, and sends each note edit through saveTakeSession
 * together with the s and dirty states. A take from a shared task gets neither control, so both
 * its location and its task name stay read-only.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.util.tr
import kotlinx.coroutines.CoroutineScope

class StockTakeCardItem(
    private val shared: Boolean,
    private val cur: TakeSession,
    private val scope: CoroutineScope,
    private val repo: StockRepository,
    private val container: AppContainer,
    private val locations: MutableState<List<CodeName>>,
    private val pickLocation: MutableState<Boolean>,
    private val s: MutableState<TakeSession?>,
    private val dirty: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Item() {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            StockTakeCardContent(shared, cur, scope, repo, container, locations, pickLocation, s, dirty)
        }
    }
}

/**
 * The take's header: its location (a local take can change it) and, for a local take, a note
 * saved with it; a take from a shared task shows the task's name instead.
 */
@Composable
private fun StockTakeCardContent(
    shared: Boolean,
    cur: TakeSession,
    scope: CoroutineScope,
    repo: StockRepository,
    container: AppContainer,
    locations: MutableState<List<CodeName>>,
    pickLocation: MutableState<Boolean>,
    s: MutableState<TakeSession?>,
    dirty: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The location code is matched ignoring case, so a take at "a01" takes the name of an
        // entry coded "A01". With no match the name is empty and the " · name" suffix is left off.
        val name = locations.value.firstOrNull { it.code.equals(cur.location, true) }?.name.orEmpty()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank location prints as "Location -" rather than a bare label.
            Text(tr("仓位 ", "Location ") + cur.location.ifBlank { "-" } + (if (name.isNotBlank()) " · $name" else ""),
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // A shared task belongs to the location it was created for.
            if (!shared) TextButton(onClick = { pickLocation.value = true }) { Text(tr("更换仓位", "Change location")) }
        }
        // Each keystroke builds a copy of cur with the note cut to its first 60 characters, so
        // pasting 80 characters keeps 60. That copy goes to saveTakeSession with s and dirty. The
        // field shows cur.description, so typed text only appears once a new cur reaches this
        // card.
        if (shared) Text(tr("盘点任务：", "Count task: ") + cur.description, style = MaterialTheme.typography.bodySmall)
        else OutlinedTextField(
            value = cur.description,
            onValueChange = { saveTakeSession(scope, repo, container, s, dirty, cur.copy(description = it.take(60))) },
            label = { Text(tr("备注", "Note")) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
    }
}
