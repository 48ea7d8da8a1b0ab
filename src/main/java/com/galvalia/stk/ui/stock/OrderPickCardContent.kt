/*
 * Renders one order's card in the pick list: order number, party, a line with date, location and
 * reference, a progress row, and at the right a spinner, a selection checkbox or an action label.
 * Progress sits in a per-card state that is reset whenever the order key or the shared reload
 * counter changes. A LaunchedEffect then runs OrderPickEffect, which fills that state from
 * StockRepository and adds finished orders to the shared doneKeys set. The caller owns the other
 * shared states; this card reads them or passes them on to OrderPickToggle for the checkbox.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr
import kotlinx.coroutines.CoroutineScope

/** Card content for one order in the order pick list. */
internal class OrderPickCardContent(
    private val head: DocHead,
    private val sel: Boolean,
    private val scope: CoroutineScope,
    private val repo: StockRepository,
    private val kind: OrderKind,
    private val onOpen: (String) -> Unit,
    private val container: AppContainer,
    private val user: String,
    private val reload: MutableState<Int>,
    private val doneKeys: MutableState<Set<Long>>,
    private val busyHere: MutableState<Set<String>>,
    private val opening: MutableState<String?>,
    private val multi: MutableState<Boolean>,
    private val openErr: MutableState<String?>,
    private val picked: MutableState<List<DocHead>>,
) {
    @Composable
    operator fun invoke(
        content: ColumnScope,
    ) {
        Row(
            Modifier
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the text column take all width left over, so the trailing spinner,
            // checkbox or label keeps its own size at the row's end.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = head.docNo,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = head.partyName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A separator is added only for a non-blank part: with location "A1" and a blank
                // ref, the line is the formatted date, then "  ·  A1".
                val sub = (Dates.date(head.date) +
                        (if (head.location.isNotBlank()) "  ·  " + head.location else "") +
                        (if (head.ref.isNotBlank()) "  ·  " + head.ref else ""))
                Text(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    text = sub,
                )
                // Progress is reset whenever the order or the reload counter changes.
                val pg = remember(head.key, reload.value) {
                    mutableStateOf<OrderProgress?>(null)
                }
                // The keys include pg, which is recreated when head.key or reload changes, so a
                // new load block is built for each reset. The block reads reload.value when it
                // runs, not when it is built.
                val effect = remember(repo, kind, head, pg) {
                    OrderPickEffect(
                        repo,
                        kind,
                        head,
                        reload,
                        pg,
                        doneKeys,
                    )
                }
                // Passed positionally, effect is the suspend block, not a third key. The effect
                // restarts on a new order key or a bumped reload counter and cancels any load
                // still running.
                LaunchedEffect(
                    head.key,
                    reload.value,
                    effect,
                )
                // Until the load completes this is null, so the partly tag and the counts stay
                // hidden and only the "here" tag can show.
                val progress = progressValue(pg)
                // busyHere holds document numbers, not keys, and marks orders already under way on
                // this device.
                val here = busyHere.value.contains(head.docNo)
                // The tag row is left out entirely when there is neither loaded progress nor local
                // work on this order.
                if (progress != null || here) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .padding(top = 4.dp),
                    ) {
                        if (here) {
                            Tag(
                                tr(
                                    "本机进行中",
                                    "In progress here"
                                ),
                                MaterialTheme.colorScheme.primary,
                                Color(4293780729L),
                            )
                        }
                        // The tag shows only when the loaded progress reports partly. Its wording
                        // depends on whether the order is a purchase order (PO) or not.
                        if (progress != null && progress.partly) {
                            Tag(
                                tr(
                                    if (kind == OrderKind.PO) "部分已收" else "部分已出货",
                                    if (kind == OrderKind.PO) "Partly received" else "Partly delivered"
                                ),
                                shortAmber,
                                Color(4294963676L),
                            )
                        }
                        // For a PO with done 3, ordered 10 and openLines 2, the English text is
                        // "Received " + qty(3) + " / " + qty(10) + " · 2 line(s) still open".
                        if (progress != null) {
                            Text(
                                text = tr(
                                    if (kind == OrderKind.PO) "已收 " + qty(
                                        progress.done
                                    ) + " / " + qty(progress.ordered) + " · 还有 " + progress.openLines + " 项未收齐" else "已出 " + qty(
                                        progress.done
                                    ) + " / " + qty(progress.ordered) + " · 还有 " + progress.openLines + " 项",
                                    if (kind == OrderKind.PO) "Received " + qty(
                                        progress.done
                                    ) + " / " + qty(progress.ordered) + " · " + progress.openLines + " line(s) still open" else "Delivered " + qty(
                                        progress.done
                                    ) + " / " + qty(progress.ordered) + " · " + progress.openLines + " line(s) still open"
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(
                                    start = 6.dp,
                                ),
                            )
                        }
                    }
                }
            }
            Spacer(
                modifier = Modifier.width(8.dp),
            )
            // The spinner takes precedence over both the checkbox and the label whenever this
            // order's number is the one being opened.
            if (opening.value == head.docNo) {
                CircularProgressIndicator(
                    modifier = Modifier.width(22.dp),
                    strokeWidth = 2.dp,
                )
            } else if (multi.value) {
                // The MutableState arguments are not remember keys. Their references stay the
                // same, so the callback is rebuilt only when a listed key changes.
                val onCheckedChange = remember(scope, repo, kind, onOpen, container, user, head) {
                    OrderPickToggle(
                        head,
                        kind,
                        multi,
                        scope,
                        opening,
                        openErr,
                        repo,
                        onOpen,
                        container,
                        user,
                        picked,
                    )
                }
                // The checked state comes from the constructor's sel, not from picked, so the
                // caller decides what shows as selected.
                Checkbox(
                    checked = sel,
                    onCheckedChange = onCheckedChange,
                )
            } else {
                // The checks run in order. A sales order already in progress here shows "Continue"
                // instead of "Check", and a PO shows "Receive" only when it is not busy here.
                val text = when {
                    busyHere.value.contains(
                        head.docNo
                    ) -> {
                        tr("继续", "Continue")
                    }

                    kind == OrderKind.PO -> {
                        tr("收货", "Receive")
                    }

                    else -> {
                        tr("检查", "Check")
                    }
                }
                Text(
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    text = text,
                )
            }
        }
    }

    companion object {
        private fun progressValue(pg: MutableState<OrderProgress?>): OrderProgress? =
            pg.value

        /**
         * This is internal rather than private so that the top-level OrderPickEffect, outside the
         * class, can write the card's progress state.
         */
        internal fun setProgressValue(
            pg: MutableState<OrderProgress?>,
            progress: OrderProgress?,
        ) {
            pg.value = progress
        }
    }
}

/**
 * Loads the order's progress into [pg]. An order with no open line left is finished: its key goes
 * into [doneKeys], which leaves it out of the list. After a refresh the cached progress is skipped.
 */
private fun OrderPickEffect(
    repo: StockRepository, kind: OrderKind, head: DocHead, reload: MutableState<Int>,
    pg: MutableState<OrderProgress?>, doneKeys: MutableState<Set<Long>>,
): suspend CoroutineScope.() -> Unit = {
    repo.orderProgress(kind, head, fresh = reload.value > 0).onSuccess { p ->
        OrderPickCardContent.setProgressValue(pg, p)
        // Set plus returns a new set; assigning it notifies readers of doneKeys, and a key already
        // present leaves the contents unchanged. Nothing is written on failure, so pg stays null.
        if (p.openLines == 0) doneKeys.value = doneKeys.value + head.key
    }
}
