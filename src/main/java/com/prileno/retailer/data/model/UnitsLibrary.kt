/*
 * Holds constant unit-name lists grouped by kind, plus one combined list.
 */
package com.prileno.retailer.data.model

object UnitsLibrary {
    val BULK_PACKAGING = listOf("bori", "katta", "bora", "carton", "peti", "tin", "crate", "drum")
    val WEIGHT_METRIC = listOf("kg", "gram", "quintal", "ton")
    val LIQUID_VOLUME = listOf("litre", "ml")
    val FMCG_PACKETS = listOf("piece", "packet", "box", "jar", "pouch", "strip", "dozen")
    /**
     * Typed out separately, so a unit added to a group must also be added here; bucket, bale and
     * bundle appear in no group.
     */
    val ALL_UNITS =
        listOf("bori", "katta", "bora", "peti", "carton", "crate", "tin", "drum", "bucket", "bale", "bundle", "quintal", "ton", "kg", "gram", "litre", "ml", "box", "jar", "pouch", "strip", "packet", "piece", "dozen")
}
