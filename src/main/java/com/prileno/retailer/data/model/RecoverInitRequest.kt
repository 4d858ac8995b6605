/*
 * Starts account recovery by sending only the phone number.
 */
package com.prileno.retailer.data.model

data class RecoverInitRequest(val phone: String)
