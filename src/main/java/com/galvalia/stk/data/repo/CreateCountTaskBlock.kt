package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo

/** 建任务块：为一个地点建一张盘点任务单。 */
internal suspend fun StockRepository.createCountTaskBlock(
    name: String,
    location: String,
    lines: List<CountLine>,
): CountTaskInfo = createCountTaskDoc(name, location, lines)
