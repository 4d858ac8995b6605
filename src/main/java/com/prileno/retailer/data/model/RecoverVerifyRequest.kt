package com.prileno.retailer.data.model

import com.google.gson.annotations.SerializedName

/**
 * a1–a3 go out as answer1–answer3; only phone and new_pin are required.
 */
data class RecoverVerifyRequest(
    @SerializedName("phone")
    val phone: String,

    @SerializedName("answer1")
    val a1: String? = null,

    @SerializedName("answer2")
    val a2: String? = null,

    @SerializedName("answer3")
    val a3: String? = null,

    @SerializedName("recovery_code")
    val recovery_code: String? = null,

    @SerializedName("new_pin")
    val new_pin: String
)
