/*
 * Links one order's UPI amount to the URL of its proof.
 */
package com.prileno.retailer.data.model

data class RiderSettlementUpiProofDto(
    val order_id: Int,
    val customer_name: String = "Customer",
    val amount: Double = 0.0,
    val proof_url: String = ""
)
