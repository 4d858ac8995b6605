/*
 * Turns a reject-or-cancel request for one order into a no-argument function usable as a click
 * callback; each call launches a coroutine that runs RejectOrCancelCoroutine.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.RetailerSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectOrCancelClick(
    val coroutineScope: CoroutineScope,
    private val order: OrderFullDto,
    private val sessionManager: RetailerSessionManager,
    private val context: Context,
    private val actionOrderId: MutableState<Int?>,
    private val isLoading: MutableState<Boolean>,
    private val orders: MutableState<List<OrderFullDto>>
) : () -> Unit {
    override fun invoke() {
        // The outer coroutineScope, not the launched one, is handed to the coroutine class for its
        // later refresh.
        coroutineScope.launch { RejectOrCancelCoroutine(order, sessionManager, context, actionOrderId, coroutineScope, isLoading, orders)(this) }
    }
}
