package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.StockItem
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

abstract class StockRepository(
    val store: StockStore,
) {
    /** 取得訂單編號字首群組。 */
    var seriesProvider: (suspend () -> String?) = { null }
    /** 編號是否先數字後英文。 */
    var numberFirst: (String) -> Boolean = { false }

    private val numberLock = Mutex()
    private val progressCache = ConcurrentHashMap<String, OrderProgress>()

    /** 待處理的單號。 */
    @Volatile protected var pendingDocNo: String? = null

    /** 線上查商品。 */
    open suspend fun lookupRemote(code: String): StockItem? = null
    protected open suspend fun lastNumberInBook(prefix: String, series: String, numberFirst: Boolean): Int = 0
    /** 依錯誤訊息判斷是否為重複資料。 */
    private fun isDuplicate(e: ApiException): Boolean {
        // A null message never counts as a duplicate.
        val m = (e.message ?: "")
        return m.contains("already exist", ignoreCase = true) ||
            m.contains("primary key", ignoreCase = true) ||
            m.contains("duplicate", ignoreCase = true)
    }

    companion object {
        /**
         * Whole values below 1e12 print with no decimals (5.0 gives "5"). Other values round to
         * three places and lose trailing zeros (2.50 gives "2.5"). Locale.US keeps the dot that
         * trimEnd relies on.
         */
        fun fmt(q: Double): String =
            if (q == kotlin.math.floor(q) && kotlin.math.abs(q) < 1e12) q.toLong().toString()
            else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }
}
