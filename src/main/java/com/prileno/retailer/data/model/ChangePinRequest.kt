/*
 * Carries the current PIN together with the new PIN for a PIN change.
 */
package com.prileno.retailer.data.model

data class ChangePinRequest(val current_pin: String, val new_pin: String)
