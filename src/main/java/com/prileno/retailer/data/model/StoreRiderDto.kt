/*
 * Holds one store rider, with name and phone defaulting to empty strings.
 */
package com.prileno.retailer.data.model

data class StoreRiderDto(
    val id: String? = null,
    val server_id: Int? = null,
    val name: String = "",
    val phone: String = "",
    val updated_at: String? = null
)
