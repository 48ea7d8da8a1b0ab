/*
 * Gives each of three task types a fixed two-letter code string.
 */
package com.galvalia.stk.data.model

enum class TaskType(val code: String) {
    TAKE("SK"),
    RECEIVE("GR"),
    DELIVER("DO"),
}
