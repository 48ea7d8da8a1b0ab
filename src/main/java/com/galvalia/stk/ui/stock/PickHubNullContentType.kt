/*
 * A content-type function that returns null for every item it receives.
 */
package com.galvalia.stk.ui.stock

private object PickHubNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
