package com.galvalia.stk.data.remote

import kotlinx.serialization.json.Json

/** Shared JSON settings of the local store and the gateway client. */
object ApiClient {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
}
