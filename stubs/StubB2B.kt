package com.prileno.retailer.stub

import com.prileno.retailer.data.model.*

private fun Call.b2b(id: String): Order =
    state.order(pathId(id))?.takeIf { it.b2b && (it.retailerId == me || it.wholesalerId == me) } ?: fail(404, "Restock order #$id not found")

private fun Call.asSeller(o: Order) { if (o.wholesalerId != me) fail(403, "Only the wholesaler of order #${o.id} can do this") }
private fun Call.asBuyer(o: Order) { if (o.retailerId != me) fail(403, "Only the store that placed order #${o.id} can do this") }

private fun Call.editable(o: Order) { if (o.status != "pending") fail(409, "Lines can only change while order #${o.id} is pending") }
private fun Call.lines(o: Order) = body.strs("lines").map { OrderItem(state.next("item"), o.id, it, 1.0, "line") } + body.objs("items").map { newItem(o, it, "line") }

private fun Call.missingIds(o: Order): Set<Int> {
    val ids = body.ints("missing_item_ids").toSet() +
        body.objs("items").filter { it.str("status")?.lowercase() in setOf("missing", "not_delivered", "short") }.mapNotNull { it.int("id") }
    ids.firstOrNull { id -> o.items.none { it.id == id } }?.let { bad("item #$it is not on order #${o.id}") }
    return ids
}

private fun Call.deliver(o: Order): GenericRetailerResponse {
    paid()
    if (o.status !in setOf("packed", "dispatched", "out_for_delivery")) fail(409, "Restock order #${o.id} is ${o.status}; it cannot be delivered now")
    val code = body.str("delivery_code", "delivery_pin")
    if (code.isNullOrBlank() || code != o.deliveryCode) fail(403, "Invalid delivery PIN. Ask the buyer for the code in their app")
    val missing = missingIds(o)
    val mode = (body.str("payment_mode", "payment_method") ?: o.paymentMode).lowercase()
    val credit = mode in setOf("credit", "b2b_credit", "khata")
    if (!credit && mode !in setOf("cash", "upi")) bad("payment_mode must be cash, upi or credit")
    val bill = money(o.items.filter { it.id !in missing }.sumOf { o.lineAmount(it, true) })
    val seller = state.store(o.wholesalerId!!)
    if (credit && bill > 0 && seller != null) {
        link(seller.id, o.retailerId)
        val sp = party(seller.id, o.retailerId)!!; val bal = state.balance(sp)
        if (sp.maxCreditLimit > 0 && bal + bill > sp.maxCreditLimit)
            fail(409, "Credit limit exceeded for ${sp.name}: limit ${sp.maxCreditLimit}, due $bal, bill $bill. Settle by cash/UPI or raise the limit")
        addTxn(seller.id, sp, bill, "debit", "Restock order #${o.id}")
        addTxn(o.retailerId, party(o.retailerId, seller.id)!!, bill, "debit", "Restock order #${o.id}")
    }
    o.items.forEach { it.doorstepStatus = if (it.id in missing) "missing" else "delivered" }
    o.recalc()
    o.status = "delivered"; o.deliveredAt = now()
    o.paymentMode = if (credit) "b2b_credit" else mode
    if (credit) o.paymentStatus = "credit" else {
        o.paymentStatus = "paid"
        if (mode == "cash") o.cashAmount = body.num("cash_amount") ?: bill else o.upiAmount = body.num("upi_amount") ?: bill
        o.paymentProofUrl = body.str("payment_proof_image")
    }
    return GenericRetailerResponse("Restock order #${o.id} delivered: bill ${o.total}${if (credit) " on credit" else " paid by $mode"}")
}

private fun Call.summary(o: Order) = full(o).let {
    OrderSummaryDto(it.id, it.fulfillment_type, it.status, it.delivery_code, it.is_off_hours, it.total_amount, it.slip_token,
        it.slip_url, it.wholesaler_id, it.wholesaler_name, it.retailer_id, it.retailer_name, it.payment_mode, it.role_context)
}

/** The wholesaler accepts a new restock order through the order status call. */
internal fun Call.acceptB2B(o: Order): GenericRetailerResponse {
    paid()
    if (o.status != "pending" || body.str("status")?.lowercase() != "accepted") fail(409, "Restock order #${o.id} is ${o.status}; it cannot move to ${body.str("status")}")
    o.status = "accepted"
    return GenericRetailerResponse("Restock order #${o.id} is now accepted")
}

internal fun b2bRoutes() = listOf(
    r("POST", "api/b2b/orders") {
        paid()
        body.int("retailer_id")?.let { if (it != me) fail(403, "retailer_id must be your own store") }
        val wid = body.int("wholesaler_id"); val wPhone = body.str("wholesaler_phone"); val wName = body.str("wholesaler_name")
        val mine = state.wholesalers.filter { it.ownerId == me && !it.linked }
        val seller: Store?
        var offline: AddedWholesaler? = null
        when {
            wid != null -> { seller = state.store(wid); if (seller == null) offline = mine.find { it.id == wid } ?: fail(404, "Wholesaler #$wid not found") }
            !wPhone.isNullOrBlank() -> {
                seller = state.storeByPhone(wPhone)
                if (seller == null) offline = mine.find { digits(it.phone) == digits(wPhone) } ?: addSupplier(wName ?: "Supplier $wPhone", wPhone, null, null, null, null)
            }
            !wName.isNullOrBlank() -> {
                seller = state.stores.find { it.role == "wholesaler" && it.name.equals(wName, true) }
                if (seller == null) offline = mine.find { it.name.equals(wName, true) } ?: fail(404, "No wholesaler named $wName")
            }
            else -> bad("wholesaler_id, wholesaler_phone or wholesaler_name is required")
        }
        if (seller?.id == me) fail(400, "A store cannot order from itself")
        val mode = (body.str("payment_mode") ?: "b2b_credit").lowercase()
        if (mode !in setOf("b2b_credit", "khata", "cash", "upi")) bad("payment_mode must be b2b_credit, cash or upi")
        val ful = (body.str("fulfillment_type") ?: "delivery").lowercase()
        if (ful !in setOf("pickup", "delivery")) bad("fulfillment_type must be pickup or delivery")
        val o = Order(state.next("order"), true, me, now())
        val items = lines(o).ifEmpty { body.str("raw_text").orEmpty().lines().filter { it.isNotBlank() }.map { OrderItem(state.next("item"), o.id, it.trim(), 1.0, "line") } }
        if (items.isEmpty() && body.str("image_url").isNullOrBlank()) bad("add at least one line")
        o.items += items; o.wholesalerId = seller?.id ?: offline!!.id; o.wholesalerName = offline?.name; o.wholesalerPhone = offline?.phone
        o.category = body.str("category") ?: "Wholesale Grocery"; o.fulfillment = ful; o.paymentMode = mode
        o.imageUrl = body.str("image_url"); o.rawText = body.str("raw_text")
        o.landmark = body.str("delivery_landmark"); o.address = body.str("delivery_address")
        o.deliveryCode = randomDigits(4); o.slipToken = hex(12)
        o.recalc(); state.orders += o
        if (seller != null) link(seller.id, me)
        Reply(201, CreateOrderResponse("Restock order #${o.id} sent to ${seller?.name ?: offline!!.name}", summary(o)))
    },
    r("GET", "api/b2b/orders") { listOrders(state.orders.filter { it.b2b && (it.retailerId == me || it.wholesalerId == me) }) },
    r("GET", "api/b2b/orders/{}") { p -> detail(b2b(p[0])) },
    r("PATCH", "api/b2b/orders/{}/items/{}") { p ->
        val o = b2b(p[0]); val i = item(o, p[1]); editable(o)
        i.name = need(body.str("item_name"), "item_name")
        GenericRetailerResponse("Line updated")
    },
    r("DELETE", "api/b2b/orders/{}/items/{}") { p ->
        val o = b2b(p[0]); val i = item(o, p[1]); editable(o)
        if (o.items.size == 1) fail(409, "Cannot delete the only line; cancel the order instead")
        o.items.remove(i); o.recalc()
        GenericRetailerResponse("Line deleted")
    },
    r("POST", "api/b2b/orders/{}/items") { p ->
        val o = b2b(p[0]); editable(o)
        val add = lines(o)
        if (add.isEmpty()) bad("lines or items must not be empty")
        o.items += add; o.recalc()
        detail(o)
    },
    r("PATCH", "api/b2b/orders/{}/pack") { p ->
        val o = b2b(p[0]); asSeller(o); paid()
        if (o.status !in OPEN) fail(409, "Restock order #${o.id} is ${o.status}; only open orders can be packed")
        if (o.items.isEmpty()) fail(409, "Add at least one line before packing")
        val set = body.objs("items", "items_updated").associate { j ->
            val i = item(o, (j.int("id") ?: bad("every packed line needs its id")).toString())
            val v = j.num("line_price") ?: j.num("unit_price", "custom_price") ?: bad("line_price is required for ${i.name}")
            if (v < 0) bad("line_price must be >= 0")
            i to (v to j.num("quantity_packed", "quantity"))
        }
        val unpriced = o.items.filter { (set[it]?.first ?: it.unitPrice) <= 0 }
        if (unpriced.isNotEmpty()) fail(400, "Enter the final line price (rate) for: ${unpriced.joinToString { it.name }}")
        set.forEach { (i, v) -> i.unitPrice = v.first; i.qtyPacked = v.second }
        o.items.forEach { if (it.qtyPacked == null) it.qtyPacked = it.qtyRequested }
        o.recalc(); o.status = "packed"
        val now = body.bool("dispatch") == true
        if (now) o.status = "dispatched"
        PackOrderResponse("Invoice ${o.total} locked. The buyer holds the delivery PIN", o.status, o.total, null, if (now) driverToken(o) else null)
    },
    r("POST", "api/b2b/orders/{}/dispatch") { p ->
        val o = b2b(p[0]); asSeller(o); paid()
        when (o.status) {
            "packed" -> o.status = "dispatched"
            "dispatched", "out_for_delivery" -> {}
            else -> fail(409, "Pack the bill first: restock order #${o.id} is ${o.status}")
        }
        body.str("delivery_boy_name")?.let { o.deliveryBoyName = it }; body.str("delivery_boy_phone")?.let { o.deliveryBoyPhone = it }
        GenericRetailerResponse("Restock order #${o.id} dispatched", driver_token = driverToken(o))
    },
    r("POST", "api/b2b/orders/{}/reject") { p ->
        val o = b2b(p[0]); asSeller(o)
        if (o.status !in OPEN + "packed") fail(409, "Restock order #${o.id} is ${o.status}; it can no longer be rejected")
        o.status = "rejected"
        GenericRetailerResponse("Restock order #${o.id} rejected")
    },
    r("POST", "api/b2b/orders/{}/cancel") { p ->
        val o = b2b(p[0]); asBuyer(o)
        if (o.status != "pending") fail(409, "Only pending restock orders can be cancelled (order #${o.id} is ${o.status})")
        o.status = "cancelled"
        GenericRetailerResponse("Restock order #${o.id} cancelled")
    },
    r("PATCH", "api/b2b/orders/{}/deliver") { p -> deliver(b2b(p[0])) },
    r("POST", "api/b2b/orders/{}/verify-delivery") { p -> deliver(b2b(p[0])) },
    r("POST", "api/b2b/orders/{}/preview-deduction") { p ->
        val o = b2b(p[0])
        val missing = missingIds(o)
        val rows = o.items.map {
            val line = o.lineAmount(it, true)
            B2BPreviewItemDto(it.id, it.name, line, if (it.id in missing) "missing" else "delivered", if (it.id in missing) 0.0 else line)
        }
        B2BPreviewDeductionResponse(money(rows.sumOf { it.line_price }), money(rows.sumOf { it.contribution }), rows)
    },
)
