/*
 * Returns two required questions, an optional third, and a recovery-code flag that defaults to
 * false.
 */
package com.prileno.retailer.data.model

data class RecoverInitResponse(
    val q1: String,
    val q2: String,
    val q3: String? = null,
    val hasRecoveryCode: Boolean = false
)
