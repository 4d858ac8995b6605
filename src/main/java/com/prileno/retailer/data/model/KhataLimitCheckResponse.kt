/*
 * Pairs a net balance with its maximum credit limit, a lock flag and a message.
 */
package com.prileno.retailer.data.model

data class KhataLimitCheckResponse(
    val net_balance: Double,
    val max_credit_limit: Double,
    val is_locked: Boolean,
    val message: String
)
