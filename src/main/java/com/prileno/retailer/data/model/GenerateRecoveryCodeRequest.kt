/*
 * Request holding a PIN, which Gson writes under the JSON key "pin".
 */
package com.prileno.retailer.data.model

import com.google.gson.annotations.SerializedName

data class GenerateRecoveryCodeRequest(
    @SerializedName("pin")
    val pin: String
)
