/*
 * Holds one release's version, download URL and optional metadata, decoded with
 * kotlinx.serialization.
 */
package com.galvalia.stk.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only versionCode, versionName and url are required; other missing keys decode to empty strings
 * or zero.
 */
@Serializable
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val notes: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val url: String,
    val published: String = "",
    @SerialName("package") val `package`: String = ""
)
