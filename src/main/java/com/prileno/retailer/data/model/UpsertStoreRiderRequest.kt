/*
 * Carries a store rider's name and phone; id may be left null.
 */
package com.prileno.retailer.data.model

data class UpsertStoreRiderRequest(
    val id: String? = null,
    val name: String,
    val phone: String
)
