/*
 * Reply read through Gson, where the JSON keys message and recovery_code map to the matching
 * properties.
 */
package com.prileno.retailer.data.model

import com.google.gson.annotations.SerializedName

data class GenerateRecoveryCodeResponse(
    @SerializedName("message")
    val message: String,

    @SerializedName("recovery_code")
    val recovery_code: String
)
