/*
 * Holds an amount and txn_type for one khata entry; every party field is optional, and party_type
 * defaults to customer.
 */
package com.prileno.retailer.data.model

data class AddKhataEntryRequest(
    val party_id: Int? = null,
    val party_name: String? = null,
    val party_phone: String? = null,
    val party_type: String = "customer",
    val amount: Double,
    val txn_type: String,
    val note: String? = null
)
