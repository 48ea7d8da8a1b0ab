/*
 * Holds the route patterns the navigation graph matches and builders that fill their placeholders.
 * Each pattern with braces has a builder that writes the same prefix with the values substituted,
 * so a built route matches its pattern.
 */
package com.galvalia.stk.ui

import com.galvalia.stk.data.repo.OrderKind

/** Navigation route patterns and builders for their arguments. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val USERS = "settings/users"
    const val SERVER = "settings/server"
    const val STOCK_SET = "settings/stock"
    const val UPDATE = "settings/update"
    const val CHECK = "check"
    const val PENDING = "pending"
    const val HISTORY = "history"
    const val TAKES = "takes"
    const val PICKS = "picks"
    /**
     * The {id} placeholder is filled by review(), so review("42") gives "review/42", which matches
     * with id = "42".
     */
    const val REVIEW = "review/{id}"
    const val PICKLIST = "picklist/{id}"
    const val LICENSE = "license"
    const val TAKE = "take/{id}"
    const val PICK = "pick/{kind}"

    const val ADJUST = "adjust"

    const val ORDER = "order/{kind}/{id}"

    fun review(id: String): String = "review/$id"

    fun pickList(id: String): String = "picklist/$id"

    fun take(id: String): String = "take/$id"

    /**
     * The kind segment is k.name, so the pick destination receives the enum's name as its kind
     * argument.
     */
    fun pick(k: OrderKind): String = "pick/${k.name}"

    /**
     * Each value is inserted as-is, so id must be a single path segment for the route to match the
     * pattern's two placeholders.
     */
    fun order(
        k: OrderKind,
        id: String,
    ): String = "order/${k.name}/$id"
}
