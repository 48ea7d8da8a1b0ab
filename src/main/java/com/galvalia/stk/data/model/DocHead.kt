/*
 * Serializable header record for one document, identifying its party and carrying an optional
 * total.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * Missing location, ref or total fields decode to their defaults.
 */
@Serializable
data class DocHead(
    val key: Long,
    val docNo: String,
    val date: String,
    val partyCode: String,
    val partyName: String,
    val location: String = "",
    val ref: String = "",
    val total: Double = 0.0,
)
