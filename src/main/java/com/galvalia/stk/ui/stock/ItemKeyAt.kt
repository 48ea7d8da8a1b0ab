/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.galvalia.stk.ui.stock

class ItemKeyAt<T>(
    private val key: Function1<T?, Any?>, private val items: List<T?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; a null element is passed to the key function as it is.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
