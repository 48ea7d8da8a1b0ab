package com.galvalia.stk.data.session

/**
 * The logged-in user. [refreshToken]/[expiresAt] default to empty/0 when only an access token
 * is known; [shownName] falls back to [username] when [displayName] is blank.
 */
data class Session(
    val token: String,
    val username: String,
    val displayName: String,
    val refreshToken: String = "",
    val expiresAt: Long = 0L,
) { val shownName: String get() = displayName.ifBlank { username } }
