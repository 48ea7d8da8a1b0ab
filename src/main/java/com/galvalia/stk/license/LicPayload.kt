package com.galvalia.stk.license

import kotlinx.serialization.Serializable

/** Decoded licence token, signed by the licence server. Times are epoch seconds. */
@Serializable
internal data class LicPayload(
    val v: Int = 0,
    val app: String = "",
    val device: String = "",
    val pkg: String = "",
    /** trial, expired, full, blocked or revoked. */
    val status: String = "",
    val trialEnd: Long = 0L,
    val issued: Long = 0L,
    val licensee: String = "",
    val pid: String = "",
    val series: String = "",
)
