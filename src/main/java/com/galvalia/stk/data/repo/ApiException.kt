package com.galvalia.stk.data.repo

/**
 * [httpCode] is the HTTP status (0 when unknown).
 */
class ApiException(
    message: String,
    val httpCode: Int = 0,
) : Exception(message) {
    /**
     * True when this is a *data/logic* rejection (the request reached the
     * backend and was refused) as opposed to an auth/connectivity failure.
     *
     *  - 4xx *other than* 401/403/408/429 = the backend rejected the operation.
     */
    val isDataError: Boolean
        get() = httpCode in 400..499 && httpCode !in listOf(401, 403, 408, 429)
}
