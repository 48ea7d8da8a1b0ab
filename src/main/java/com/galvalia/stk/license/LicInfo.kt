package com.galvalia.stk.license

import kotlinx.serialization.Serializable

/** Feature switches the licence server sends with a licence; none are read yet. */
@Serializable
class Features

/** Support contact shown in the licence messages. */
@Serializable
data class SupportInfo(val phone: String = "", val email: String = "")

/** Identity registered for this device's licence. */
@Serializable
data class RegInfo(
    val name: String = "",
    val company: String = "",
    val email: String = "",
    val phone: String = "",
)

/** The server's fingerprint of the offline-unlock key it holds for this device. */
@Serializable
data class UnlockInfo(val fp: String = "")
