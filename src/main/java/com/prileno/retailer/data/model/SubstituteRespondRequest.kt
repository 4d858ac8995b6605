/*
 * Holds one free-form action string; nothing here limits its allowed values.
 */
package com.prileno.retailer.data.model

data class SubstituteRespondRequest(val action: String)
