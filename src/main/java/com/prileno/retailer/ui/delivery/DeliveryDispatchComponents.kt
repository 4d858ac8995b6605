package com.prileno.retailer.ui.delivery

import com.prileno.retailer.utils.RiderDirectorySync

/**
 * Does no trimming or validation; values reach RiderDirectorySync exactly as passed.
 */
suspend fun upsertDeliveryBoy(cleanName: String, cleanPhone: String) {
    RiderDirectorySync.upsert(cleanName, cleanPhone)
}
