/*
 * Holds a single item name, which is required and non-null.
 */
package com.prileno.retailer.data.model

data class B2BEditLineRequest(
    val item_name: String
)
