/*
 * Wraps a list of rider upsert requests; an empty list is allowed.
 */
package com.prileno.retailer.data.model

data class SyncStoreRidersRequest(
    val riders: List<UpsertStoreRiderRequest>,
)
