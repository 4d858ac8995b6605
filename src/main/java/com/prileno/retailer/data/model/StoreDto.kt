/*
 * Holds one store's contact, address, hours, online flag and completed order count.
 */
package com.prileno.retailer.data.model

/**
 * is_online is an Int defaulting to 1; category defaults to "Grocery" but accepts null.
 */
data class StoreDto(
    val id: Int,
    val name: String,
    val phone: String,
    val category: String? = "Grocery",
    val upi_vpa: String? = null,
    val address: String? = null,
    val landmark: String? = null,
    val is_online: Int = 1,
    val opening_time: String? = null,
    val closing_time: String? = null,
    val completed_orders_count: Int = 0
)
