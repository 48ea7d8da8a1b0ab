package com.galvalia.stk.util

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** Dates shown as dd/MM/yyyy, times as dd/MM/yyyy HH:mm. */
object Dates {
    private val day = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US)

    /** An ISO date (or date-time) as dd/MM/yyyy; text that isn't one is shown as it is. */
    fun date(iso: String): String =
        runCatching { LocalDate.parse(iso.take(10)).format(day) }.getOrDefault(iso)

    /** Epoch milliseconds in local time. */
    fun dateTime(ms: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date(ms))
}
