/*
 * Holds a decoded login reply, where token is required and every other field defaults to empty or
 * zero when absent.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val username: String = "",
    val displayName: String = "",
    val refreshToken: String = "",
    val expiresIn: Long = 0,
)
