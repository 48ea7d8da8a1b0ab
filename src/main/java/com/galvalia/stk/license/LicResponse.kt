/*
 * Models a license server reply, with nested registration, support, feature and unlock details.
 */
package com.galvalia.stk.license

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the JSON decode to false, null, empty text or 30
 * trial days.
 */
@Serializable
data class LicResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String = "",
    val token: String = "",
    val sig: String = "",
    val status: String = "",
    val info: String = "",
    val trialDays: Int = 30,
    val reg: RegInfo? = null,
    val support: SupportInfo? = null,
    val features: Features? = null,
    val unlock: UnlockInfo? = null,
    val email: String = ""
)
