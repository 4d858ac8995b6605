/*
 * Describes one store category by id, display name, icon and subtitle.
 */
package com.prileno.retailer.data.model

data class RetailerCategoryItem(
    val id: String,
    val name: String,
    val icon: String,
    val subtitle: String
)
