/*
 * Requires retailer id and amount; note and payment method default to null.
 */
package com.prileno.retailer.data.model

data class B2BKhataRepaymentRequest(
    val retailer_id: Int,
    val amount: Double,
    val note: String? = null,
    val payment_method: String? = null
)
