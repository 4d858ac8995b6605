/*
 * Fakes the retailer's order endpoints over the in-memory StubState. Each route looks up an order
 * the calling store owns, validates the JSON body and changes Order and OrderItem objects in
 * place; full and itemDto turn them into response DTOs. A status change must follow the FLOW map
 * from pending to out_for_delivery, or to cancelled from any of those states. Packing runs
 * finishPack, which rejects missing rates and unanswered substitutes, fills in packed quantities,
 * recalculates the total and sets a delivery code if none exists. Handing over, either by the
 * status route or by verify-pickup, first checks that code, and then complete marks the order paid
 * or books it to khata. Adjust, substitute, merchant-items and pack refuse orders whose status is
 * not in OPEN.
 */
package com.prileno.retailer.stub

import com.google.gson.JsonObject
import com.prileno.retailer.data.model.*

internal val OPEN = setOf("pending", "accepted", "packing")

internal fun Call.full(o: Order): OrderFullDto {
    val r = state.store(o.retailerId)!!
    val w = o.wholesalerId?.let { id -> state.store(id)?.takeIf { o.wholesalerName == null } }
    return OrderFullDto(
        id = o.id, customer_id = o.customerId, retailer_id = o.retailerId, wholesaler_id = o.wholesalerId,
        role_context = if (o.b2b) "b2b" else "retail", category = o.category, fulfillment_type = o.fulfillment,
        image_url = o.imageUrl, raw_text = o.rawText, status = o.status, batch_label = o.batchLabel,
        bag_count = o.bagCount, is_off_hours = o.isOffHours, total_amount = o.total, payment_mode = o.paymentMode,
        payment_status = o.paymentStatus,
        // A restock order's code is the buyer's to give at delivery, so only the buyer sees it.
        delivery_code = if (!o.b2b || o.retailerId == me) o.deliveryCode else null,
        customer_name = if (o.b2b) r.name else o.customerName, customer_phone = if (o.b2b) r.phone else o.customerPhone,
        customer_address = o.address ?: r.address.takeIf { o.b2b }, customer_landmark = o.landmark ?: r.landmark.takeIf { o.b2b },
        customer_profile_image_url = r.profileImageUrl.takeIf { o.b2b },
        retailer_name = r.name, retailer_phone = r.phone, retailer_address = r.address, retailer_upi_vpa = r.upiVpa,
        retailer_payout_mode = r.payoutMode, retailer_bank_account_no = r.bankAccountNo, retailer_bank_ifsc = r.bankIfsc,
        retailer_bank_account_name = r.bankAccountName, retailer_profile_image_url = r.profileImageUrl,
        wholesaler_name = w?.name ?: o.wholesalerName, wholesaler_phone = w?.phone ?: o.wholesalerPhone,
        delivery_boy_name = o.deliveryBoyName, delivery_boy_phone = o.deliveryBoyPhone, driver_token = o.driverToken,
        slip_token = o.slipToken, created_at = iso(o.createdAt),
    )
}

internal fun itemDto(i: OrderItem) = OrderItemDetailDto(i.id, i.orderId, i.name, i.qtyRequested, i.qtyPacked, i.unit, i.brand,
    i.priceHint, i.unitPrice, i.available, i.doorstepStatus, i.substituteName, i.substitutePrice, i.substituteStatus)

internal fun Call.detail(o: Order) = OrderDetailResponse(full(o), o.items.map(::itemDto))

internal fun Call.listOrders(all: List<Order>): OrdersListResponse {
    val wanted = query["status"]?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }
    return OrdersListResponse(all.filter { wanted.isNullOrEmpty() || it.status in wanted }.sortedByDescending { it.id }.map { full(it) })
}

internal fun Call.retail(id: String): Order =
    state.order(pathId(id))?.takeIf { !it.b2b && it.retailerId == me } ?: fail(404, "Order #$id not found")

internal fun Call.item(o: Order, id: String): OrderItem = o.items.find { it.id == pathId(id) } ?: fail(404, "Item #$id not found on order #${o.id}")

/** A new order line from an OrderItemRequest-shaped object. */
internal fun Call.newItem(o: Order, j: JsonObject, defUnit: String): OrderItem {
    val name = need(j.str("item_name", "name"), "item_name")
    val qty = j.num("quantity_requested", "quantity") ?: 1.0
    val price = j.num("unit_price") ?: 0.0
    if (qty <= 0 || price < 0) bad("quantity must be > 0 and unit_price >= 0 for $name")
    return OrderItem(state.next("item"), o.id, name, qty, j.str("unit")?.ifBlank { null } ?: defUnit, price, j.str("brand"), j.str("price_hint"))
}

private fun isOpen(o: Order) { if (o.status !in OPEN) fail(409, "Order #${o.id} is ${o.status}; only open orders can change") }

internal fun Call.driverToken(o: Order): String = o.driverToken ?: hex(16).also { o.driverToken = it }

/** Delivery (or counter hand-over) done: collect or book the payment. */
internal fun Call.complete(o: Order) {
    o.status = "delivered"; o.deliveredAt = now()
    when (o.paymentMode) {
        "khata", "credit" -> bookOrderKhata(o, force = false)
        else -> if (o.paymentStatus != "paid") {
            o.paymentStatus = "paid"
            if (o.paymentMode == "upi" || o.paymentMode == "online") o.upiAmount = o.total else o.cashAmount = o.total
        }
    }
}

/** Puts a khata order on the customer's ledger; over the limit it waits for the store's override. */
internal fun Call.bookOrderKhata(o: Order, force: Boolean) {
    val p = partyFor(me, o.customerName ?: "Customer", o.customerPhone ?: "", "customer")
    val bal = state.balance(p)
    if (!force && p.maxCreditLimit > 0 && bal + o.total > p.maxCreditLimit) {
        o.khataOverride = "pending"; o.paymentStatus = "unpaid"; return
    }
    addTxn(me, p, o.total, "debit", "Order #${o.id}")
    o.paymentStatus = "credit"
    if (force) o.khataOverride = "approved"
}

private val FLOW = mapOf(
    "pending" to setOf("accepted", "packing", "cancelled"),
    "accepted" to setOf("packing", "cancelled"),
    "packing" to setOf("packed", "cancelled"),
    "packed" to setOf("out_for_delivery", "cancelled"),
    "out_for_delivery" to setOf("delivered", "cancelled"),
)

/** Check every rate and pending substitute, then lock the bill as packed. */
private fun Call.finishPack(o: Order, changes: List<Triple<OrderItem, Double, Double?>>) {
    if (o.items.any { it.substituteStatus == "suggested" }) fail(409, "Cannot pack: wait for customer to respond to substitute suggestion")
    val price = changes.associate { it.first to it.second }
    val unrated = o.items.filter { it.available == 1 && (price[it] ?: it.unitPrice) <= 0 }
    if (unrated.isNotEmpty()) fail(400, "Missing rate (unit_price) for: ${unrated.joinToString { it.name }}")
    for ((i, p, q) in changes) { i.unitPrice = p; if (q != null) i.qtyPacked = q }
    o.items.filter { it.available == 1 && it.qtyPacked == null }.forEach { it.qtyPacked = it.qtyRequested }
    o.recalc()
    o.status = "packed"
    if (o.deliveryCode == null) o.deliveryCode = randomDigits(4)
}

private fun Call.verifyCode(o: Order, code: String?) {
    if (code.isNullOrBlank()) bad("the customer's code is required")
    if (code.trim() != o.deliveryCode) fail(400, "Invalid pickup/delivery code")
}

internal fun orderRoutes() = listOf(
    r("GET", "api/orders") {
        if (query["view"] == "outgoing") listOrders(state.orders.filter { it.b2b && it.retailerId == me })
        else listOrders(state.orders.filter { !it.b2b && it.retailerId == me })
    },
    r("GET", "api/orders/{}") { p ->
        detail(state.order(pathId(p[0]))?.takeIf { it.retailerId == me || (it.b2b && it.wholesalerId == me) } ?: fail(404, "Order #${p[0]} not found"))
    },
    r("PATCH", "api/orders/{}/status") { p ->
        state.order(pathId(p[0]))?.takeIf { it.b2b && it.wholesalerId == me }?.let { return@r acceptB2B(it) }
        val o = retail(p[0])
        val to = need(body.str("status"), "status").lowercase()
        paid()
        val ful = body.str("fulfillment_type")?.lowercase()?.also { if (it !in setOf("pickup", "delivery")) bad("fulfillment_type must be pickup or delivery") }
        val bags = body.int("bag_count")?.also { if (it < 1) bad("bag_count must be at least 1") }
        val same = to == o.status && to in FLOW.keys
        if (!same && to !in (FLOW[o.status] ?: emptySet())) fail(409, "Order #${o.id} is ${o.status}; it cannot move to $to")
        if (ful != null && o.status in setOf("out_for_delivery", "delivered")) fail(409, "Fulfillment can no longer change")
        if (to == "out_for_delivery" && (ful ?: o.fulfillment) != "delivery") fail(409, "Pickup orders are handed over with the pickup code")
        if (to == "delivered") verifyCode(o, body.str("delivery_code"))
        if (to == "packed" && !same) finishPack(o, emptyList())
        ful?.let { o.fulfillment = it }
        bags?.let { o.bagCount = it }; body.str("batch_label")?.let { o.batchLabel = it }
        body.str("delivery_boy_name")?.let { o.deliveryBoyName = it }; body.str("delivery_boy_phone")?.let { o.deliveryBoyPhone = it }
        if (to == "delivered") complete(o) else o.status = to
        val token = if (o.fulfillment == "delivery" && to in setOf("packed", "out_for_delivery")) driverToken(o) else null
        GenericRetailerResponse("Order #${o.id} is now ${o.status}", driver_token = token)
    },
    r("POST", "api/orders/{}/pack") { p ->
        val o = retail(p[0])
        paid(); isOpen(o)
        val changes = body.objs("items", "items_updated").map { j ->
            val i = item(o, (j.int("id") ?: bad("every packed line needs its id")).toString())
            val qty = j.num("quantity_packed", "quantity", "packed_qty")?.also { if (it <= 0) bad("quantity_packed must be > 0") }
            val q = qty ?: i.qtyPacked ?: i.qtyRequested
            val line = j.num("line_price")
            val unit = j.num("unit_price", "custom_price") ?: line?.let { if (i.unit.equals("line", true)) it else it / q } ?: i.unitPrice
            if (unit < 0) bad("unit_price must be >= 0")
            Triple(i, unit, qty)
        }
        finishPack(o, changes)
        val token = if (o.fulfillment == "delivery") driverToken(o) else null
        val what = if (o.fulfillment == "pickup") "Pickup" else "Delivery"
        PackOrderResponse("Bill locked. $what code sent to the customer", o.status, o.total, o.deliveryCode, token)
    },
    r("POST", "api/orders/{}/verify-pickup") { p ->
        val o = retail(p[0])
        paid()
        if (o.status !in setOf("packed", "out_for_delivery")) fail(409, "Order #${o.id} is ${o.status}; nothing to hand over")
        verifyCode(o, body.str("pickup_code", "code", "delivery_code"))
        complete(o)
        GenericRetailerResponse("Order #${o.id} handed over")
    },
    r("PATCH", "api/orders/{}/items/{}/adjust") { p ->
        val o = retail(p[0]); val i = item(o, p[1])
        paid(); isOpen(o)
        val q = body.num("quantity_packed", "packed_qty")?.also { if (it <= 0) bad("quantity_packed must be > 0") }
        val up = body.num("unit_price")?.also { if (it < 0) bad("unit_price must be >= 0") }
        val av = body.int("is_available")?.also { if (it !in 0..1) bad("is_available must be 0 or 1") }
        q?.let { i.qtyPacked = it }; up?.let { i.unitPrice = it }; av?.let { i.available = it }
        o.recalc()
        GenericRetailerResponse("Item updated; bill now ${o.total}")
    },
    r("POST", "api/orders/{}/items/{}/substitute") { p ->
        val o = retail(p[0]); val i = item(o, p[1])
        paid(); isOpen(o)
        val name = need(body.str("substitute_name"), "substitute_name")
        val price = body.num("substitute_price") ?: bad("substitute_price is required")
        if (price <= 0) bad("substitute_price must be > 0")
        i.substituteName = name; i.substitutePrice = price; i.substituteStatus = "suggested"
        GenericRetailerResponse("Substitute suggested; waiting for the customer")
    },
    r("POST", "api/orders/{}/merchant-items") { p ->
        val o = retail(p[0])
        paid(); isOpen(o)
        val add = body.objs("items").map { newItem(o, it, "pcs") }
        if (add.isEmpty()) bad("items must not be empty")
        o.items += add; o.recalc()
        AppendItemsResponse("${add.size} line(s) added", o.total)
    },
)
