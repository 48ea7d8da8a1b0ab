/*
 * Serializable code-and-name pair whose two fields may be absent when decoding, since both have
 * defaults.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CodeName(val code: String = "", val name: String = "")
