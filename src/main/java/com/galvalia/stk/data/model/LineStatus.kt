/*
 * Enumerates four line states; declaration order sets each constant's ordinal, PENDING first.
 */
package com.galvalia.stk.data.model

enum class LineStatus {
    PENDING,
    SHORT,
    OK,
    OVER
}
