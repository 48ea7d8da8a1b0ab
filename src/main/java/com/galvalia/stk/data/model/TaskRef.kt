/*
 * Holds three fixed task reference strings as compile-time constants.
 */
package com.galvalia.stk.data.model

object TaskRef {
    const val OPEN = "STK-OPEN"
    const val DONE = "STK-DONE"
    const val NO_ADJ = "STK-NOADJ"
}
