/*
 * Gives a key function that ignores its argument and always returns null.
 */
package com.galvalia.stk.ui.stock

private fun NullItemKey() = { _: Any? -> null }
