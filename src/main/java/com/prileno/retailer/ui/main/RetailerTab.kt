/*
 * Defines the retailer app's main tabs, each pairing a display label with a Material icon.
 */
package com.prileno.retailer.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and the order that entries and values() return.
 */
enum class RetailerTab(val label: String, val icon: ImageVector) {
    ORDERS("Orders", Icons.Default.ReceiptLong),
    /**
     * The constant name and its shown label differ here, so match on the constant and not on the
     * label text.
     */
    KHATA("Ledger", Icons.Default.MenuBook),
    WHOLESALE("Wholesale", Icons.Default.LocalShipping),
    OFFERS("Offers", Icons.Default.LocalOffer),
    STORE("Store", Icons.Default.Storefront),
}
