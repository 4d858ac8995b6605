/*
 * Lists missing item ids, defaulting to an empty list when none are given.
 */
package com.prileno.retailer.data.model

data class B2BPreviewDeductionRequest(
    val missing_item_ids: List<Int> = emptyList()
)
