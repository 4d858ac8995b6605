/*
 * Turns a dispatch request for one order into a no-argument function that can serve as a click
 * callback; calling it launches a coroutine that runs DispatchOrderCoroutine with the same
 * captured states.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.RetailerSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DispatchOrderClick(
    val coroutineScope: CoroutineScope,
    private val order: OrderFullDto,
    private val context: Context,
    private val actionOrderId: MutableState<Int?>,
    private val sessionManager: RetailerSessionManager,
    private val isLoading: MutableState<Boolean>,
    private val orders: MutableState<List<OrderFullDto>>
) : () -> Unit {
    override fun invoke() {
        // Every call launches a separate coroutine in coroutineScope and builds a fresh
        // DispatchOrderCoroutine.
        coroutineScope.launch { DispatchOrderCoroutine(order, context, actionOrderId, sessionManager, coroutineScope, isLoading, orders)(this) }
    }
}
