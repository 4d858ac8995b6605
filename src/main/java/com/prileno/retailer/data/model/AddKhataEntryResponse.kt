/*
 * Every field is nullable and defaults to null, so any subset may be absent.
 */
package com.prileno.retailer.data.model

data class AddKhataEntryResponse(
    val message: String? = null,
    val party_id: Int? = null,
    val entry_id: Int? = null,
    val status: String? = null,
    val net_balance: Double? = null,
    val error: String? = null
)
