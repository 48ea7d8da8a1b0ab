package com.galvalia.stk.update

import kotlinx.serialization.Serializable

/**
 * The update server's answer: the newest release (null when there is none) and whether this
 * app must install it before it may go on.
 */
@Serializable
data class UpdateInfo(val latest: LatestRelease? = null, val force: Boolean = false)
