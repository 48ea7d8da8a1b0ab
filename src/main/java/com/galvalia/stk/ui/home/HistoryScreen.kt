/*
 * Shows up to ten history entries as tappable cards, loaded once into state where null means still
 * loading. One piece of state holds the document number of the expanded card. Tapping a card
 * toggles that value. An expanded card shows its full summary and, for types other than
 * "RequestIn", a banner naming the first loaded entry whose source is this document.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.stock.qty
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

/** 最近单据 */
@Composable
fun HistoryScreen(container: AppContainer, onBack: () -> Unit) {
    // Null until the load finishes, which keeps "still loading" apart from a loaded but empty
    // list.
    val items = remember { mutableStateOf<List<HistoryEntry>?>(null) }
    // Holds the docNo of the expanded card, so only one card is open at a time. Entries that share
    // a docNo open and close together.
    val openDoc = remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition and keeps only the first ten entries that
    // history() returns.
    LaunchedEffect(Unit) { items.value = container.repository.history().take(10) }
    Scaffold(topBar = { BlueTopBar(tr("最近单据", "Recent documents"), onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val list = items.value
            // The empty message appears only after loading finishes with no entries; while the
            // list is null nothing is shown here.
            if (list != null && list.isEmpty()) {
                item {
                    Text(tr("暂无记录", "No records"), color = Color.Gray,
                        modifier = Modifier.fillMaxWidth().padding(24.dp), fontSize = 14.sp)
                }
            }
            // Each type, docNo and at combination must be unique in the list, because LazyColumn
            // needs distinct keys.
            items((list ?: emptyList()), key = { it.type + it.docNo + it.at }) { h ->
                Surface(color = Color.White, shadowElevation = 1.dp, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().clickable(onClick = { openDoc.value = if (openDoc.value == h.docNo) null else h.docNo })) {
                    Column(Modifier.padding(12.dp, 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // "RequestIn" badges are blue; every other type gets the amber
                            // palette, in both the background and the text colour.
                            Surface(color = if (h.type == "RequestIn") Color(0xFFE6F1FB) else Color(0xFFFAEEDA), shape = RoundedCornerShape(6.dp)) {
                                Text(h.type, fontSize = 10.sp, color = if (h.type == "RequestIn") Color(0xFF185FA5) else Color(0xFF854F0B), fontWeight = FontWeight.Bold, modifier = Modifier.padding(7.dp, 2.dp))
                            }
                            Spacer(Modifier.width(8.dp))
                            // The weight makes the number fill the spare width, which pushes the
                            // timestamp to the right edge.
                            Text(h.docNo, fontSize = 13.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                            Text(Dates.dateTime(h.at), fontSize = 11.sp, color = Color(0xFF888888))
                        }
                        // Blank parts are dropped before joining, so no " · " pairs are left
                        // empty; if from and user are blank, only party, location and the
                        // lines/qty part remain. A closed card is cut to one line, and an open
                        // card allows up to 99.
                        Text(listOf(h.from, h.party, h.location, tr("${h.lines} 项", "${h.lines} line(s)") + " · " + h.qty.qty(), h.user)
                            .filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp, color = Color(0xFF666666), maxLines = if (openDoc.value == h.docNo) 99 else 1)
                        if (openDoc.value == h.docNo) {
                            // 目的单据: the later document raised from this one names it as its source.
                            val downstreamDocNo = list?.firstOrNull { it.from == h.docNo && it.docNo != h.docNo }?.docNo
                            // The search covers only the loaded list of at most ten entries, so a
                            // destination outside it shows no banner. It skips an entry naming
                            // itself as its own source and takes the first match.
                            if (h.type != "RequestIn" && downstreamDocNo != null) {
                                Spacer(Modifier.height(6.dp))
                                Surface(color = Color(0xFFFBF4E6), shape = RoundedCornerShape(8.dp),
                                    modifier = Modifier.fillMaxWidth()) {
                                    Text(tr("目的单据：$downstreamDocNo", "Destination doc: $downstreamDocNo"),
                                        fontSize = 10.sp, color = Color(0xFF555555), fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(10.dp, 7.dp))
                                }
                            }
                        }
                    }
                }
            }
            // This footer is shown while loading and when empty too.
            item {
                // This footer is the last item, so it always sits below the cards.
                Text(tr("— 仅显示最近 10 条 —", "— Showing most recent 10 —"), color = Color(0xFFBBBBBB),
                    modifier = Modifier.fillMaxWidth().padding(16.dp), fontSize = 11.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }
    }
}
