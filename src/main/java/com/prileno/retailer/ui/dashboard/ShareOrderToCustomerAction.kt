package com.prileno.retailer.ui.dashboard

import android.content.Context
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.RetailerSessionManager

internal class ShareOrderToCustomerAction(
    private val order: OrderFullDto,
    private val sessionManager: RetailerSessionManager,
    private val storeCountry: StoreCountry,
    private val context: Context,
) : () -> Unit {
    /**
     * Adapts shareOrderToCustomer to a no-argument callback. Its argument order differs from this
     * constructor's.
     */
    override fun invoke() {
        shareOrderToCustomer(sessionManager, storeCountry, context, order)
    }
}
