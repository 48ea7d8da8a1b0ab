package com.galvalia.stk.data.local

import android.content.Context
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.remote.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** 本地 JSON 缓存（每个账本单独一个目录）。 */
class StockStore(context: Context, book: String) {
  /**
   * Characters outside A-Z, a-z, 0-9 and _ . - become _, so "a/b" maps to "a_b".
   */
  private val dir = File(context.filesDir, "stk/${book.replace(Regex("[^A-Za-z0-9_.-]"), "_")}").apply { mkdirs() }
  private val json = ApiClient.json
  private val lock = Mutex()

  @Volatile private var masterCache: MasterCache? = null

  /**
   * A missing file yields def; so does an unreadable or unparsable one, unless strict, where the
   * error is thrown.
   */
  private inline fun <reified T> read(name: String, def: T, strict: Boolean = false): T = runCatching {
    val f = File(dir, name)
    if (f.isFile) json.decodeFromString<T>(f.readText()) else def
  }.getOrElse { if (strict) throw it else def }

  private inline fun <reified T> write(name: String, v: T) {
    val tmp = File(dir, "$name.tmp"); tmp.writeText(json.encodeToString(v))
    val f = File(dir, name)
    // Where rename will not replace an existing file, delete the target and retry.
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
  }

  suspend fun master(): MasterCache = masterCache ?: withContext(Dispatchers.IO) {
    read("master.json", MasterCache()).also { masterCache = it }
  }
  fun masterCachedOrNull(): MasterCache? = masterCache
  suspend fun saveMaster(m: MasterCache) = withContext(Dispatchers.IO) { lock.withLock { write("master.json", m); masterCache = m } }

  suspend fun tasks(): Tasks = withContext(Dispatchers.IO) { lock.withLock { read("tasks.json", Tasks()) } }
  suspend fun updateTasks(fn: (Tasks) -> Tasks): Tasks = withContext(Dispatchers.IO) {
    // Read, modify and write under one lock so concurrent updates are not lost; fn must not call
    // this store, since Mutex is not reentrant. A file that won't decode throws, and is not
    // written over.
    lock.withLock { val t = fn(read("tasks.json", Tasks(), strict = true)); write("tasks.json", t); t }
  }

  suspend fun counter(key: String): Int? = withContext(Dispatchers.IO) { lock.withLock { read("counters.json", mapOf<String, Int>())[key] } }
  suspend fun setCounter(key: String, n: Int) = withContext(Dispatchers.IO) {
    // Counters only grow: stored 7 then set 5 keeps 7.
    lock.withLock { val m = read("counters.json", mapOf<String, Int>()); write("counters.json", m + (key to maxOf(n, m[key] ?: 0))) }
  }

  suspend fun history(): List<HistoryEntry> = withContext(Dispatchers.IO) { lock.withLock { read("history.json", emptyList()) } }
  suspend fun addHistory(e: HistoryEntry) = withContext(Dispatchers.IO) {
    // Newest first, capped at 300 entries.
    lock.withLock { val cur = read("history.json", emptyList<HistoryEntry>()); write("history.json", (listOf(e) + cur).take(300)) }
  }
}
