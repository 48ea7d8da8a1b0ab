/*
 * Five fixed constants; declaration order sets their ordinal and values() order.
 */
package com.galvalia.stk.ui.settings

enum class SettingsPage {
    USERS,
    SERVER,
    STOCK,
    LICENSE,
    UPDATE,
}
