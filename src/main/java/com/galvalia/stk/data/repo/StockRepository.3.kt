package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.util.tr
import kotlin.math.abs
import kotlin.math.floor

abstract class StockRepository {

    suspend fun adjust(location: String, list: List<TakeDiff>, ref: String, user: String): Result<Posted> =
        io { postAdjustment(list, ref, location, user) }

    suspend fun locationBalances(location: String): Result<Map<String, Double>> =
        io { loadLocationBalances(location) }

    suspend fun countTasks(): Result<List<CountTaskInfo>> =
        io { loadCountTasks() }

    suspend fun countTask(key: Long): Result<CountTaskInfo> = io {
        loadCountTask(key) ?: throw ApiException(
            tr("找不到这个盘点任务（可能已完成或删除）",
                "This stock take task was not found (finished or deleted?)"))
    }

    /**
     * 整仓位盘点：按仓位建一张盘点表，这个仓位余额不为零的物料各占一行，
     * 每行带货架号，按货架、物料号排序。返回新建的盘点任务。
     */
    suspend fun createCountTask(name: String, location: String): Result<CountTaskInfo> = io {
        // Balances within 1e-9 of zero count as empty, so floating-point leftovers do not become
        // count lines.
        val balances = loadLocationBalances(location).filterValues { abs(it) > 1e-9 }
        // Keyed by the upper-cased code so balance codes match in any case; if two items differ
        // only in case, the last one wins.
        val items = master().items.associateBy { it.code.uppercase() }
        val lines = balances.keys.sorted().map { code ->
            val item = items[code.uppercase()]
            CountLine(
                itemCode = code,
                description = item?.description ?: code,
                baseUom = item?.baseUom ?: "",
                shelf = item?.shelf ?: "",
            )
        // 没有货架号的行排在最后
        }.sortedWith(compareBy({ it.shelf.ifBlank { "~" } }, { it.itemCode }))
        // This runs after the zero filter, so a location holding only zero balances is rejected
        // too.
        if (lines.isEmpty())
            throw ApiException(tr("仓位 $location 没有任何库存，无法建立盘点表",
                "Location $location has no stock, so there is no count sheet to make"))
        numbered("SK") { sendCountTask(name, location, lines) }
    }

    /**
     * fmt examples: 2.0 gives "2", 1.25 gives "1.25", 0.1234 gives "0.123".
     */
    companion object {
        /** 数量显示：整数不带小数 */
        fun fmt(q: Double) =
            if (q == floor(q) && abs(q) < 1e12) q.toLong().toString()
            else String.format(java.util.Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }
}
