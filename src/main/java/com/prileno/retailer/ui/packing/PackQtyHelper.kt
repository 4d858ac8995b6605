package com.prileno.retailer.ui.packing

import com.prileno.retailer.data.model.OrderItemDetailDto

/** True when [unit] is a pack-size label (not a real multi-item quantity). */
internal fun isPackSizeUnit(unit: String?): Boolean {
    // Null or blank units become "", which matches nothing.
    val u = unit?.trim()?.lowercase().orEmpty()
    return u in setOf(
        "g", "gram", "grams",
        "ml", "millilitre", "milliliter", "milliliters",
    )
}

internal fun looksLikePackSizeQty(qty: Double, unit: String?): Boolean {
    if (!isPackSizeUnit(unit)) return false
    if (qty.isInfinite() || qty.isNaN() || qty < 10.0) return false
    // Whole numbers of 10 or more in g or ml count as a pack size: 150 g does, 9 g and 12.5 g do
    // not.
    return qty % 1.0 == 0.0 || qty % 50.0 == 0.0
}

/**
 * Bill quantity for a line item.
 * When the requested quantity looks like a pack size (e.g. 150 g), the line bills
 * as one pack unless a smaller packed quantity was recorded.
 */
internal fun packingBillQty(
    quantityPacked: Double?,
    quantityRequested: Double,
    unit: String?,
): Double {
    // Non-finite, zero or negative requests fall back to 1 so the bill never goes to zero.
    val requested = if (quantityRequested.isInfinite() || quantityRequested.isNaN() || quantityRequested <= 0.0) {
        1.0
    } else {
        quantityRequested
    }
    // Null, non-finite or non-positive packed values count as nothing recorded.
    val packed = quantityPacked?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0 }
    if (looksLikePackSizeQty(requested, unit)) {
        return when {
            packed == null -> 1.0
            // The 0.001 slack absorbs float rounding: packed 149.9995 of 150 g bills 1 pack,
            // packed 100 bills 100.
            packed + 0.001 >= requested -> 1.0
            else -> packed
        }
    }
    // Otherwise a valid packed quantity wins over the requested one.
    return packed ?: requested
}

internal fun OrderItemDetailDto.billQty(): Double =
    packingBillQty(quantity_packed, quantity_requested, unit)

internal fun OrderItemDetailDto.isPackReady(): Boolean {
    if (is_available == 0) return false
    if (unit_price <= 0.0) return false
    val u = unit?.trim()?.lowercase().orEmpty()
    // "line"/"ls" units, or a unitless single item, are ready without any packed quantity.
    if (u == "line" || u == "ls" || (u.isBlank() && quantity_requested <= 1.0)) return true
    val packed = quantity_packed ?: return false
    if (packed <= 0.0) return false
    // A pack-size line is ready once any positive quantity is packed.
    if (looksLikePackSizeQty(quantity_requested, unit)) return true
    return packed + 0.001 >= quantity_requested
}

internal fun formatPackAskLabel(quantityRequested: Double, unit: String?): String {
    val u = unit?.trim()?.ifBlank { "pcs" } ?: "pcs"
    // Whole values drop the ".0": 2.0 with no unit gives "2 pcs".
    val qtyStr = if (quantityRequested % 1.0 == 0.0) quantityRequested.toInt().toString() else quantityRequested.toString()
    return "$qtyStr $u"
}
