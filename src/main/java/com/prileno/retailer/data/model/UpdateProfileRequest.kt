/*
 * Holds profile values for one update request; every field is nullable and defaults to null, so a
 * caller sets only the values it wants to change.
 */
package com.prileno.retailer.data.model

/**
 * Named arguments let a caller pass any subset, for example UpdateProfileRequest(fcm_token =
 * token), which leaves all other fields null.
 */
data class UpdateProfileRequest(
    val name:                 String? = null,
    val category:             String? = null,
    val profile_image_url:    String? = null,
    val upi_vpa:              String? = null,
    val payout_mode:          String? = null,
    val bank_account_no:      String? = null,
    val bank_ifsc:            String? = null,
    val bank_account_name:    String? = null,
    val address:              String? = null,
    val landmark:             String? = null,
    val lat:                  Double? = null,
    val lng:                  Double? = null,
    val is_online:            Int?    = null,
    val opening_time:         String? = null,
    val closing_time:         String? = null,
    val staff_pin:            String? = null,
    val fcm_token:            String? = null
)
