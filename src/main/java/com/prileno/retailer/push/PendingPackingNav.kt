/*
 * Shares one pending packing order across the app through two state flows, which offer sets and
 * clear resets.
 */
package com.prileno.retailer.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Order waiting to be opened for packing; an order id of 0 means none. */
object PendingPackingNav {
    private val _orderId = MutableStateFlow(0)
    val orderId: StateFlow<Int> = _orderId.asStateFlow()
    private val _isB2b = MutableStateFlow(false)
    val isB2b: StateFlow<Boolean> = _isB2b.asStateFlow()

    fun offer(orderId: Int, isB2b: Boolean = false) {
        // Non-positive ids are ignored, so offer(0) keeps any earlier order; the flag is set
        // before the id so collectors of orderId see the matching flag.
        if (orderId > 0) {
            _isB2b.value = isB2b
            _orderId.value = orderId
        }
    }
    fun clear() {
        _orderId.value = 0
        _isB2b.value = false
    }
}
