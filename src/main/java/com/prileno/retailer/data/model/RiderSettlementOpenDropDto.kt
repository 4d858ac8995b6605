/*
 * Carries one open drop in a rider settlement: the order, its customer, its cash and UPI split,
 * and the rider's contact details.
 */
package com.prileno.retailer.data.model

data class RiderSettlementOpenDropDto(
    val order_id: Int,
    val customer_name: String = "Customer",
    val payment_mode: String? = "cash",
    val cash_amount: Double = 0.0,
    val upi_amount: Double = 0.0,
    val total_amount: Double = 0.0,
    val delivery_boy_name: String? = null,
    val delivery_boy_phone: String? = null,
    val currency_symbol: String? = null
)
