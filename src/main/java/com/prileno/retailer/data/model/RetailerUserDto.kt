/*
 * Holds one retailer account as an immutable record covering identity and role, shop details and
 * hours, payout details and country, currency and tax labels.
 */
package com.prileno.retailer.data.model

/**
 * Only id, phone, name and role are required; a constructor call that omits the rest gets Grocery,
 * upi payout, is_online 1, not staff, and IN, INR, ₹ and GST.
 */
data class RetailerUserDto(
    val id:                 Int,
    val phone:              String,
    val name:               String,
    val role:               String,
    val category:           String?  = "Grocery",
    val upi_vpa:            String?  = null,
    val payout_mode:        String?  = "upi",
    val bank_account_no:    String?  = null,
    val bank_ifsc:          String?  = null,
    val bank_account_name:  String?  = null,
    val address:            String?  = null,
    val landmark:           String?  = null,
    val is_online:          Int      = 1,
    val opening_time:       String?  = null,
    val closing_time:       String?  = null,
    val isStaff:            Boolean  = false,
    val profile_image_url:  String?  = null,
    // Country / currency settings
    val country_code:       String?  = "IN",
    val currency_code:      String?  = "INR",
    val currency_symbol:    String?  = "₹",
    val tax_name:           String?  = "GST"
)
