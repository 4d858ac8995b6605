/*
 * Defines the four bottom-bar tabs, each pairing its display label with its icon; KHATA's label is
 * Ledger, so labels need not match the constant names.
 */
package com.prileno.retailer.ui.clean

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.ui.graphics.vector.ImageVector

enum class PartnerTab(val label: String, val icon: ImageVector) {
    COUNTER("Counter", Icons.Filled.ReceiptLong),
    KHATA("Ledger", Icons.AutoMirrored.Filled.MenuBook),
    WHOLESALE("Wholesale", Icons.Filled.LocalShipping),
    MORE("More", Icons.Filled.MoreHoriz)
}
