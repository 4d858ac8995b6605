/*
 * Only name and phone are required; category defaults to General Wholesale and the other fields to
 * null.
 */
package com.prileno.retailer.data.model

data class AddWholesalerRequest(
    val name: String,
    val phone: String,
    val category: String = "General Wholesale",
    val address: String? = null,
    val landmark: String? = null,
    val upi_vpa: String? = null
)
