/*
 * Names the four license states: trial, expired, full and revoked.
 */
package com.galvalia.stk.license

enum class LicStatus {
    TRIAL,
    EXPIRED,
    FULL,
    REVOKED
}
