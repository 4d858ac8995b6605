/*
 * Wraps a non-nullable list of KhataPartyDto entries.
 */
package com.prileno.retailer.data.model

data class KhataPartiesResponse(
    val parties: List<KhataPartyDto>
)
