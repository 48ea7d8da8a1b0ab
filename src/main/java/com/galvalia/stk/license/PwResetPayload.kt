package com.galvalia.stk.license

import kotlinx.serialization.Serializable

/** Decoded password-reset payload. */
@Serializable
internal data class PwResetPayload(
    val v: Int = 0,
    val app: String = "",
    val pkg: String = "",
    val device: String = "",
    val purpose: String = "",
    val user: String = "",
    val nonce: String = "",
    val issued: Long = 0L,
)
