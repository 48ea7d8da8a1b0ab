/*
 * Key function that returns null for every item.
 */
package com.galvalia.stk.ui.stock

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
