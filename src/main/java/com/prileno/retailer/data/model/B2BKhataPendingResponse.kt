/*
 * Wraps a list of entries that defaults to empty rather than null.
 */
package com.prileno.retailer.data.model

data class B2BKhataPendingResponse(
    val entries: List<B2BKhataPendingEntry> = emptyList()
)
