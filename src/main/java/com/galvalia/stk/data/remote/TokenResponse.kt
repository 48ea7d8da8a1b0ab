/*
 * Deserializes a token response from JSON, mapping its snake_case keys onto camelCase properties.
 */
package com.galvalia.stk.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults: empty tokens, 3600 for expiresIn and "Bearer" type.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("expires_in") val expiresIn: Long = 3600L,
    @SerialName("token_type") val tokenType: String = "Bearer",
)
