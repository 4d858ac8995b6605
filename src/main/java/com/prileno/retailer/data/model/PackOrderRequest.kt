package com.prileno.retailer.data.model

// ===== REQUESTS =====
data class PackOrderRequest(
    val total_amount: Double? = null,
    val dispatch: Boolean? = null,
    val items: List<PackItemDto>? = null
)
