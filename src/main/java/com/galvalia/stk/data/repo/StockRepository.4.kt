package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.TakeLine
import com.galvalia.stk.util.tr

/**
 * 仓库统一抽象。
 */
abstract class StockRepository {
    /**
     * 盘点上传：读取最新任务，把 [who] 本轮的行合并进去（其他人的数量保留）后保存，
     * 再读一次确认其他人的行没有丢失；有丢失就重试，最多 3 次。
     * 3 次都有丢失时返回最后一次读到的任务。
     */
    suspend fun uploadCount(key: Long, who: String, mine: List<com.galvalia.stk.data.model.TakeLine>): Result<CountTaskInfo> =
        io {
            var last: CountTaskInfo? = null
            var success = false
            repeat(3) {
                // 已确认成功则跳过剩余轮次。
                if (success) return@repeat
                val cur = loadCountTask(key)
                    ?: throw ApiException(tr("这个盘点任务已完成或删除", "This stock take task has been finished or deleted"))
                // Maps each case-insensitive item code plus batch to the other users' quantities,
                // with this user's entry removed. If a key repeats, the last line wins.
                val existingByThisUser = cur.lines.associate { line ->
                    (line.itemCode.uppercase() + "|" + line.batch) to (line.by - who)
                }
                // If a key repeats in the submission, the last submitted line wins.
                val submitByThisUser = mine.associateBy { it.itemCode.uppercase() + "|" + it.batch }
                val updatedLines = cur.lines.map { line ->
                    val key = line.itemCode.uppercase() + "|" + line.batch
                    // This user's earlier count on a line they did not resubmit is dropped, so the
                    // line total falls to the others' sum.
                    val base = (existingByThisUser[key] ?: emptyMap()).toMutableMap()
                    val inputLine = submitByThisUser[key]
                    if (inputLine != null) {
                        base[who] = inputLine.qty
                    }
                    // For example, others {A: 3} plus this user's 2 gives qty 5.
                    line.copy(qty = base.values.sum(), by = base)
                }
                // Keys not yet in the task become new lines with system quantity 0.
                val newLines = mine.filter { line ->
                    val key = line.itemCode.uppercase() + "|" + line.batch
                    key !in existingByThisUser
                }.map { line ->
                    com.galvalia.stk.data.model.CountLine(
                        itemCode = line.itemCode,
                        description = line.description,
                        uom = line.uom,
                        shelf = line.shelf,
                        batch = line.batch,
                        systemQty = 0.0,
                        qty = line.qty,
                        by = mapOf(who to line.qty)
                    )
                }
                val mergedLines = updatedLines + newLines
                // 步骤 1：合并上传。
                saveCountTaskDoc(key, mergedLines, null)
                // 步骤 2：再读一次，确认别人的行没被同期写覆盖。
                val check = loadCountTask(key)
                    ?: throw ApiException(tr("这个盘点任务已完成或删除", "This stock take task has been finished or deleted"))
                // 校验：合并前其他用户在某行（货号不分大小写 + 批次）上的记录，保存后是否仍在。
                val missing = cur.lines.any { it.by.keys.any { k -> k != who && check.lines.none { c -> c.itemCode.equals(it.itemCode, ignoreCase = true) && c.batch == it.batch && c.by.containsKey(k) } } }
                // This is kept even when something is missing, so after three failed checks the
                // last read is returned.
                last = check
                if (!missing) success = true
                // 有丢失时，下一轮重新读取并再合并一遍。
            }
            last ?: throw ApiException(tr("上传失败，请再试", "Upload failed, please try again"))
        }
}
