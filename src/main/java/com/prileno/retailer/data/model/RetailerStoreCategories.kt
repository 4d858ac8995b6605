/*
 * Lists the fixed store categories and resolves text to one of them. findByName compares the input
 * against each entry's display name or id, ignoring case, and returns the first match.
 */
package com.prileno.retailer.data.model

object RetailerStoreCategories {
    /**
     * Ids differ from display names in places, so "pooja" and "Essential Goods" both reach the
     * same entry.
     */
    val ALL = listOf(
        RetailerCategoryItem("grocery", "Grocery", "🌾", "Atta, Dal, Rice, Spices, Oil & Essentials"),
        RetailerCategoryItem("dairy", "Dairy", "🥛", "Fresh Milk, Bread, Curd, Paneer, Butter & Eggs"),
        RetailerCategoryItem("pharmacy", "Pharmacy", "💊", "Chemist, OTC Wellness, Medicines & First Aid"),
        RetailerCategoryItem("vegetables", "Vegetables", "🥦", "Fresh Fruits, Vegetables & Farm Greens"),
        RetailerCategoryItem("pooja", "Essential Goods", "🪔", "Camphor, Incense, Clarified Butter & Pooja Essentials"),
        RetailerCategoryItem("sweets", "Sweets & Snacks", "🍬", "Fresh Savories, Mithai, Bakery & Snacks"),
        RetailerCategoryItem("stationery", "Stationery", "📚", "Notebooks, Pens, Registers, A4 Paper & Supplies"),
        RetailerCategoryItem("meat", "Meat & Poultry", "🍗", "Fresh Chicken, River Fish, Eggs & Mutton"),
        RetailerCategoryItem("hardware", "Hardware", "💡", "LED Bulbs, Switches, Tools, Pipes & Electrical"),
        RetailerCategoryItem("electronics", "Mobile & Accessories", "📱", "Cables, Chargers, Earphones & Screen Protectors"),
        RetailerCategoryItem("clothing", "Apparel & Tailoring", "🧵", "Fabrics, Threads, Linings, Towels & Tailoring"),
        RetailerCategoryItem("refreshments", "Refreshments", "🥤", "Cold Drinks, Juices, Mineral Water & Tea")
    )

    fun findByName(name: String?): RetailerCategoryItem? {
        // Null, empty or whitespace-only input returns null without scanning the list.
        if (name.isNullOrBlank()) return null
        // "GROCERY" matches by name, "electronics" matches "Mobile & Accessories" by id, and
        // unknown text gives null.
        return ALL.find { it.name.equals(name, ignoreCase = true) || it.id.equals(name, ignoreCase = true) }
    }
}
