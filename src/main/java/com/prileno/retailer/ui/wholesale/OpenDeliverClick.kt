/*
 * Wraps opening the delivery flow for one order as a no-argument function, so it can be passed
 * where a click callback is expected. It keeps references to the delivery-related states: items,
 * missing ids, PIN, preview total, payment mode, proof data and proof label, and target order.
 * Each call passes them to openDeliver together with the captured order and scope.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto

import kotlinx.coroutines.CoroutineScope

internal class OpenDeliverClick(
    private val order: OrderFullDto,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val actionOrderId: MutableState<Int?>,
    private val deliverItems: MutableState<List<OrderItemDetailDto>>,
    private val missingIds: MutableState<Set<Int>>,
    private val deliverPin: MutableState<String>,
    private val previewTotal: MutableState<Double?>,
    private val deliverPayMode: MutableState<String>,
    private val deliverProofDataUri: MutableState<String?>,
    private val deliverProofLabel: MutableState<String?>,
    private val deliverTarget: MutableState<OrderFullDto?>
) : () -> Unit {
    override fun invoke() {
        openDeliver(coroutineScope, context, actionOrderId, deliverItems, missingIds, deliverPin, previewTotal, deliverPayMode, deliverProofDataUri, deliverProofLabel, deliverTarget, order)
    }
}
