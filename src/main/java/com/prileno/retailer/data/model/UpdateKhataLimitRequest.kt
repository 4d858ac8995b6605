/*
 * Carries one new maximum credit limit; nothing here checks its range or sign.
 */
package com.prileno.retailer.data.model

data class UpdateKhataLimitRequest(val max_credit_limit: Double)
