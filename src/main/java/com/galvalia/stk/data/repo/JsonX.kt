package com.galvalia.stk.data.repo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Rows of a payload that may be a bare array or an object wrapping one under `value`, `items`, `data`, `rows` or `lines`. */
internal fun rowsOf(e: JsonElement): List<JsonObject> = when (e) {
    is JsonArray -> e.mapNotNull { it as? JsonObject }
    is JsonObject -> e.arr("value", "items", "data", "rows", "lines")
    else -> emptyList()
}

/**
 * Looks up a field by exact key, falling back to a case-insensitive match;
 * null when absent.
 */
fun JsonObject.field(key: String): JsonElement? =
    this[key] ?: entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

/**
 * False when the key is absent or holds JSON null.
 */
fun JsonObject.has(key: String): Boolean = field(key)?.let { it !is JsonNull } ?: false

/**
 * The first key whose value is non-blank after trimming wins, returned trimmed; empty when none.
 */
fun JsonObject.str(vararg keys: String): String {
    for (k in keys) {
        val value = (field(k) as? JsonPrimitive)
            ?.takeIf { it !is JsonNull }
            ?.contentOrNull
            ?.trim()
        if (value != null && value.isNotEmpty()) return value
    }
    return ""
}

/**
 * A key with non-numeric text is skipped rather than read as zero, e.g. "abc" then "12.5" gives
 * 12.5.
 */
fun JsonObject.num(vararg keys: String): Double {
    for (k in keys) {
        val value = (field(k) as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
        if (value != null) return value
    }
    return 0.0
}

/**
 * Only true, 1 or T (letters case-insensitive) count; absent or anything else is false.
 */
fun JsonObject.bool(key: String): Boolean {
    val value = (field(key) as? JsonPrimitive)?.contentOrNull
    return value != null && (value.equals("true", true) || value == "1" || value.equals("T", true))
}

/**
 * The first key holding an array wins even when empty; non-object elements are dropped.
 */
fun JsonObject.arr(vararg keys: String): List<JsonObject> {
    for (k in keys) {
        val array = field(k) as? JsonArray
        if (array != null) return array.mapNotNull { it as? JsonObject }
    }
    return emptyList()
}

/** Single-quoted string literal with embedded single quotes doubled. */
internal fun q(s: String): String = "'" + s.replace("'", "''") + "'"
