package com.galvalia.stk.ui.stock

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.repo.StockRepository
import java.util.UUID

/** Creates a new receive session for the given party, saves it, signals the change and opens it. */
suspend fun createReceiveSession(
    repo: StockRepository, c: CodeName, container: AppContainer, user: String,
    onOpen: (String) -> Unit,
) {
    val id = UUID.randomUUID().toString()
    // One reading serves createdAt and updatedAt, so a new session starts with both equal.
    val now = System.currentTimeMillis()
    val s = ReceiveSession(
        id = id, poNo = "", poKey = 0L, supplierCode = c.code, supplierName = c.name,
        supplierDoNo = "", location = container.prefs.location, lines = emptyList(),
        createdAt = now, updatedAt = now, user = user,
    )
    // Saved before onOpen, so the id passed on already names a stored session.
    repo.saveReceive(s)
    container.changed()
    onOpen(id)
}
