package com.prileno.retailer.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only phone and new_pin are required; the answers and recovery_code may be left out.
 */
data class RecoverVerifyRequest(
    @SerializedName("phone")
    val phone: String,

    @SerializedName("answer1")
    val answer1: String? = null,

    @SerializedName("answer2")
    val answer2: String? = null,

    @SerializedName("answer3")
    val answer3: String? = null,

    @SerializedName("recovery_code")
    val recovery_code: String? = null,

    @SerializedName("new_pin")
    val new_pin: String
)
