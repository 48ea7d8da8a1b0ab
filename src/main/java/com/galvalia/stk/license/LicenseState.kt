package com.galvalia.stk.license

/**
 * What the app may do under its licence. [confirmed] is true only when the state comes from a
 * verified server token; [legacy] when that token verified under the legacy key.
 */
data class LicenseState(
    val status: LicStatus,
    val daysLeft: Int = 0,
    /** Epoch seconds. */
    val trialEnd: Long = 0L,
    val licensee: String = "",
    val pid: String = "",
    val confirmed: Boolean = false,
    /** Document-number series the licence assigns to this phone. */
    val series: String = "",
    val legacy: Boolean = false,
) {
    /** An expired trial or a revoked licence stops the app. */
    val locked: Boolean get() = status == LicStatus.EXPIRED || status == LicStatus.REVOKED
}
