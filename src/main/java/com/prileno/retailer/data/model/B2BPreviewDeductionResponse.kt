/*
 * Carries two totals that default to zero and an item list that defaults to empty.
 */
package com.prileno.retailer.data.model

data class B2BPreviewDeductionResponse(
    val original_total: Double = 0.0,
    val preview_total: Double = 0.0,
    val items: List<B2BPreviewItemDto> = emptyList()
)
