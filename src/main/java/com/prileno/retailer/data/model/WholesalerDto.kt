/*
 * Wholesaler record with contact, payment address, location and opening hours; most optional
 * fields default to null.
 */
package com.prileno.retailer.data.model

data class WholesalerDto(
    val id: Int,
    val name: String,
    val phone: String,
    val category: String? = "Wholesale Grocery",
    val upi_vpa: String? = null,
    val address: String? = null,
    val landmark: String? = null,
    val is_online: Int = 1,
    val opening_time: String? = null,
    val closing_time: String? = null
)
