package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.util.tr
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class StockRepository(private val store: StockStore) {

    @Volatile
    private var pendingDocNo: String? = null
    private var seriesProvider: suspend () -> String = { "" }
    private var numberFirst: (String) -> Boolean = { false }
    /**
     * One lock serialises numbering, so two sends never reserve the same number and pendingDocNo
     * holds one value at a time.
     */
    private val numberLock = Mutex()

    companion object {
        // Whole numbers print without decimals; others with up to three, trailing zeros dropped.
        fun fmt(q: Double): String =
            if (q == floor(q) && abs(q) < 1E12) q.toLong().toString()
            else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }

    /**
     * Reserves the next document number for [prefix] under a lock, exposes it as
     * [pendingDocNo] while [send] runs and stores the counter on success. A duplicate
     * number is skipped and retried, up to 30 times.
     */
    protected suspend fun <T> numbered(prefix: String, send: suspend () -> T): T = numberLock.withLock {
        // Trimmed and upper-cased so " ab" and "AB" share one counter key.
        val series = seriesProvider().trim().uppercase()
        if (series.isBlank()) {
            throw ApiException(
                tr(
                    "\u8fd8\u6ca1\u6709\u53d6\u5f97\u672c\u673a\u5355\u53f7\u7cfb\u5217\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u540e\u5728\u300c\u8bbe\u7f6e \u2192 \u6388\u6743\u300d\u70b9\u300c\u5237\u65b0\u6388\u6743\u72b6\u6001\u300d\u3002",
                    "This device has no document series yet. Connect to the internet and tap Settings \u2192 License \u2192 Refresh Status."
                )
            )
        }
        val key = "$prefix-$series"
        // Local counter first; otherwise the last number found in the book, 0 if that fails.
        var seq = (store.counter(key)
            ?: runCatching { lastNumberInBook(prefix, series, numberFirst(prefix)) }.getOrDefault(0)) + 1
        var tries = 0
        while (true) {
            val n = seq.toString().padStart(5, '0')
            // For prefix "IN", series "AB" and seq 7 this gives "IN-00007-AB" or "IN-AB-00007".
            pendingDocNo = if (numberFirst(prefix)) "$prefix-$n-$series" else "$prefix-$series-$n"
            try {
                val r = send()
                // Stored only after success, so a non-duplicate failure leaves the number free for
                // reuse.
                store.setCounter(key, seq)
                return@withLock r
            } catch (e: ApiException) {
                if (!isDuplicate(e) || tries >= 30) throw e
                // A taken number is still recorded, so later calls start past it even if retries
                // run out.
                tries++
                store.setCounter(key, seq)
                seq++
            } finally {
                pendingDocNo = null
            }
        }
        @Suppress("UNREACHABLE_CODE")
        throw IllegalStateException()
    }
}
