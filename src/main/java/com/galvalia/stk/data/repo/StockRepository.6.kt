package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.util.tr
import java.util.concurrent.ConcurrentHashMap

// This file is an excerpt of StockRepository. It holds the draft goods-receipt, GRN approval,
// GRN deletion and draft-listing operations. Members used here and declared elsewhere in the class:
//   protected suspend fun <T> numbered(prefix: String, send: suspend () -> T): T
//   suspend fun deleteTask(id: String)
//   private fun checkReceive(s: ReceiveSession, allowPartial: Boolean)
//   protected fun now(): Long
//   protected fun today(): String
//   protected suspend fun <T> io(block: suspend () -> T): Result<T>
//   protected abstract suspend fun approveGrnDoc(key: Long): String
//   protected abstract suspend fun deleteGrnDoc(key: Long)
//   protected abstract suspend fun loadDraftGrns(): List<DraftGrn>
abstract class StockRepository(val store: StockStore) {

    private val progressCache = ConcurrentHashMap<String, OrderProgress>()

    /** Draft receive: check → numbered GRN → drop working draft → history. */
    suspend fun submitDraftReceive(
        s: ReceiveSession, user: String, allowPartial: Boolean,
    ): Result<Posted> = io {
        checkReceive(s, allowPartial)
        // Lines at zero or float noise are dropped, so history counts only received lines.
        val lines = s.lines.filter { it.done > 1e-9 }
        if (s.supplierCode.isBlank()) throw ApiException(tr("请选择供应商", "Please choose the supplier"))
        if (lines.isEmpty()) throw ApiException(tr("还没有收任何货", "Nothing has been received yet"))
        // Don't accept over-receipt beyond what is still open on the PO.
        if (s.poNo.isNotBlank()) {
            // Extra lines are not on the PO and skip this check; 1e-9 absorbs float noise, so
            // 5.0000000001 against 5 open passes.
            lines.firstOrNull { !it.extra && it.done > it.remaining + 1e-9 }?.let {
                throw ApiException(tr("${it.itemCode} 收货超过订单剩余数量，请改正",
                    "${it.itemCode}: more than still open on the PO. Please correct it"))
            }
        }
        val p = numbered("GR", receiveNumbering(s, lines))
        // Cleared only after numbering succeeds, since the posted receipt changes PO progress; if
        // posting throws, the cache and the draft are left untouched.
        progressCache.clear()
        // The working draft is removed only after the GRN is posted, so a failed post keeps it for
        // retry.
        deleteTask(s.id)                                        // done — remove the working draft
        store.addHistory(
            HistoryEntry("GD", p.docNo, today(), s.poNo, s.supplierName, s.location,
                lines.size, lines.sumOf { it.done }, user, now()),
        )
        p
    }

    /** Pending inbound draft GRNs. */
    suspend fun draftGrns(): Result<List<DraftGrn>> = io { loadDraftGrns() }

    /** Approve a drafted GRN. */
    suspend fun approveGrn(grn: DraftGrn, user: String): Result<String> = io {
        // A blank number from approval falls back to the draft's own number.
        val docNo = approveGrnDoc(grn.key).ifBlank { grn.docNo }
        store.addHistory(
            HistoryEntry("GR", docNo, today(), grn.ref, grn.supplierName, "",
                grn.lines.size, 0.0, user, now()),
        )
        docNo
    }

    /** Delete a drafted GRN without approving it. */
    suspend fun deleteGrn(key: Long): Result<Unit> = io { deleteGrnDoc(key) }
}
