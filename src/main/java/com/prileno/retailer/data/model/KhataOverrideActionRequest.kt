/*
 * Carries one free-form action string, with no check on its value.
 */
package com.prileno.retailer.data.model

data class KhataOverrideActionRequest(
    val action: String
)
