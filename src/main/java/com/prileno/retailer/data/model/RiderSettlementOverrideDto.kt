/*
 * Carries one pending override: its id, customer contact, and total amount with currency symbol.
 */
package com.prileno.retailer.data.model

data class RiderSettlementOverrideDto(
    val id: Int,
    val customer_name: String = "Customer",
    val customer_phone: String? = null,
    val total_amount: Double = 0.0,
    val currency_symbol: String? = null
)
