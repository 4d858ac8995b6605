/*
 * Pairs an entry id with an action string; neither may be null.
 */
package com.prileno.retailer.data.model

data class B2BKhataConfirmRequest(
    val entry_id: Int,
    val action: String
)
