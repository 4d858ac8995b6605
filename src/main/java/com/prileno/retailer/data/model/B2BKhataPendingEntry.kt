/*
 * Describes one entry, where only id and amount must be supplied.
 */
package com.prileno.retailer.data.model

data class B2BKhataPendingEntry(
    val id: Int,
    val amount: Double,
    val txn_type: String? = null,
    val note: String? = null,
    val status: String? = null,
    val initiated_by: String? = null,
    val wholesaler_name: String? = null,
    val wholesaler_phone: String? = null,
    val retailer_name: String? = null,
    val retailer_phone: String? = null,
    val created_at: String? = null
)
