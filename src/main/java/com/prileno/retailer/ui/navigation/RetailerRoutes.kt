/*
 * Holds navigation route strings; the packing route takes the order id and mode as path arguments.
 */
package com.prileno.retailer.ui.navigation

object RetailerRoutes {
    const val LOGIN = "login"
    const val DASHBOARD = "dashboard"
    /**
     * The placeholders follow the packing() builder's segment order: order id first, then mode.
     */
    const val PACKING = "packing/{orderId}/{mode}"
    const val RIDER_SETTLEMENT = "rider_settlement"
    const val SETTINGS = "settings"
    const val BATTERY_SETUP = "battery_setup"
    const val OFFERS = "offers"
    const val WHOLESALE_RESTOCK = "wholesale_restock"
    // mode = "b2c" | "b2b"
    fun packing(orderId: Int, isB2b: Boolean = false) = "packing/$orderId/${if (isB2b) "b2b" else "b2c"}"
}
