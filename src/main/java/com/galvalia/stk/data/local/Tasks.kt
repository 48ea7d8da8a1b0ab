package com.galvalia.stk.data.local

import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.PickList
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.TakeSession
import kotlinx.serialization.Serializable

/**
 * The local task list for every operation — one list per kind.
 */
@Serializable
data class Tasks(
    val takes: List<TakeSession> = emptyList(),
    val receives: List<ReceiveSession> = emptyList(),
    val checks: List<CheckSession> = emptyList(),
    val picks: List<PickList> = emptyList(),
)
