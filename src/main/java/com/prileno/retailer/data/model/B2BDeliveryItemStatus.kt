/*
 * Pairs a required numeric id with a required status string.
 */
package com.prileno.retailer.data.model

data class B2BDeliveryItemStatus(
    val id: Int,
    val status: String
)
