/*
 * All four fields default to null, so any of them may be absent.
 */
package com.prileno.retailer.data.model

data class KhataOverrideActionResponse(
    val success: Boolean? = null,
    val order_id: Int? = null,
    val status: String? = null,
    val message: String? = null
)
