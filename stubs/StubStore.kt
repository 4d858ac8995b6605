/*
 * Fakes the store-side endpoints for riders, rider cash settlement, the supplier directory and
 * paid offer packages, reading and writing the shared StubState lists scoped to the calling store
 * through me. A rider is matched first by the digits of its phone and then by its client id, so a
 * sync updates riders in place instead of adding duplicates. Settlement totals come from
 * delivered, still unsettled home-delivery retail orders, and closing stamps each of them with
 * today's date. An offer can be published or made live again only while a subscription is live and
 * fewer than its max_offers offers are live. No route here moves a subscription out of pending.
 */
package com.prileno.retailer.stub

import com.prileno.retailer.data.model.*
import com.google.gson.JsonObject
import java.time.Duration

private fun riderDto(r: Rider) = StoreRiderDto(r.clientId, r.serverId, r.name, r.phone, iso(r.updatedAt))
private fun Call.myRiders() = state.riders.filter { it.ownerId == me }

private class RiderIn(val id: String?, val name: String, val phone: String)

private fun riderIn(j: JsonObject) = RiderIn(j.str("id"), need(j.str("name"), "name"), need(j.str("phone"), "phone").also {
    if (digits(it).length < 6) bad("invalid rider phone $it")
})

private fun Call.upsert(x: RiderIn): Rider {
    val r = myRiders().find { digits(it.phone) == digits(x.phone) } ?: x.id?.let { c -> myRiders().find { it.clientId == c } }
    return r?.apply { name = x.name; phone = x.phone; if (x.id != null) clientId = x.id; updatedAt = now() }
        ?: Rider(state.next("rider"), me, x.id, x.name, x.phone, now()).also { state.riders += it }
}

private fun Call.drops() = state.orders.filter {
    !it.b2b && it.retailerId == me && it.fulfillment == "delivery" && it.status == "delivered" && it.settledOn == null
}

private fun khataOf(o: Order) = if (o.paymentStatus == "credit") o.total else 0.0
private fun sum(os: List<Order>, f: (Order) -> Double) = money(os.sumOf(f))

private fun wDto(s: Store) = WholesalerDto(s.id, s.name, s.phone, s.category, s.upiVpa, s.address, s.landmark, s.isOnline, s.openingTime, s.closingTime)
private fun wDto(w: AddedWholesaler) = WholesalerDto(w.id, w.name, w.phone, w.category, w.upiVpa, w.address, w.landmark)

/** Adds a supplier to this store's directory (a registered store is linked under its own id). */
internal fun Call.addSupplier(name: String, phone: String, category: String?, address: String?, landmark: String?, upi: String?): AddedWholesaler {
    val s = state.storeByPhone(phone)
    if (s?.id == me) fail(400, "You cannot add your own store as a wholesaler")
    state.wholesalers.find { it.ownerId == me && digits(it.phone) == digits(phone) }?.let { return it }
    return (if (s != null) AddedWholesaler(s.id, me, s.name, s.phone, s.category, s.address, s.landmark, s.upiVpa, true)
    else AddedWholesaler(state.next("store"), me, name, phone, category, address, landmark, upi, false)).also { state.wholesalers += it }
}

private fun Call.liveSub() = state.subscriptionsOf(me).lastOrNull { it.isLive(now()) }
private fun Call.pendingSub() = state.subscriptionsOf(me).lastOrNull { it.status == "pending" }
private fun Call.liveOffers(storeId: Int) = state.offers.filter { it.storeId == storeId && it.active && it.expiresAt.isAfter(now()) }

private fun Call.needQuota() {
    val sub = liveSub() ?: fail(403, "Offer subscription required: no active offer package" +
        if (pendingSub() != null) " (your subscription request is pending approval)" else "")
    if (liveOffers(me).size >= sub.pkg.max_offers) fail(403, "Offer quota used up: your subscription allows ${sub.pkg.max_offers} active offers")
}

private fun Call.subDto(s: OfferSubscription): OfferSubscriptionDto {
    val start = s.activatedAt ?: s.createdAt
    return OfferSubscriptionDto(s.id, s.storeId, s.pkg.id, s.pkg.name, if (s.status == "active") s.pkg.price else 0.0,
        when (s.status) { "active" -> "paid"; "pending" -> "pending"; else -> s.status }, iso(start)!!,
        iso(s.expiresAt ?: start.plus(Duration.ofDays(s.pkg.validity_days.toLong())))!!, s.pkg.max_offers, if (s.isLive(now())) 1 else 0)
}

private fun Call.offerDto(o: Offer) = state.store(o.storeId).let { s ->
    StoreOfferDto(o.id, o.storeId, o.title, o.description, null, o.discountTag, o.itemName, o.price,
        if (o.active && o.expiresAt.isAfter(now())) 1 else 0, s?.name, s?.category)
}

private fun Call.hours(): Duration {
    val h = body.num("expires_in_hours") ?: 24.0
    if (h <= 0 || h > 24 * 90) bad("expires_in_hours must be between 0 and 2160")
    return Duration.ofSeconds((h * 3600).toLong())
}

private fun Call.publish(title: String, item: String, price: Double, tag: String?, desc: String?, msg: (Offer) -> String): Reply {
    if (price <= 0) bad("offer_price must be greater than 0")
    val h = hours(); needQuota()
    val o = Offer(state.next("offer"), me, title, item, money(price), tag, desc, now().plus(h)).also { state.offers += it }
    return Reply(201, GenericRetailerResponse(msg(o)))
}

private fun Call.myOffer(id: String) = state.offers.find { it.id == pathId(id) && it.storeId == me } ?: fail(404, "Offer #$id not found")

internal fun storeRoutes() = listOf(
    r("GET", "api/retailer/riders") { StoreRidersResponse(myRiders().map(::riderDto)) },
    r("PUT", "api/retailer/riders") {
        if (body.el("riders") == null) bad("riders is required")
        val list = body.objs("riders").map(::riderIn).associateBy { digits(it.phone) }
        state.riders.removeAll { it.ownerId == me && digits(it.phone) !in list.keys }
        list.values.forEach { upsert(it) }
        StoreRiderMutationResponse("Rider list synced (${list.size})", riders = myRiders().map(::riderDto))
    },
    r("POST", "api/retailer/riders") {
        val rd = upsert(riderIn(body))
        StoreRiderMutationResponse("Rider saved", riderDto(rd), myRiders().map(::riderDto))
    },
    r("DELETE", "api/retailer/riders/{}") { p ->
        val rd = myRiders().find { digits(it.phone) == digits(p[0]) && digits(p[0]).isNotEmpty() } ?: fail(404, "Rider ${p[0]} not found")
        state.riders.remove(rd)
        StoreRiderMutationResponse("Rider removed", riderDto(rd), myRiders().map(::riderDto), true)
    },
    r("GET", "api/retailer/rider-settlement") {
        val d = drops(); val sym = store.currencySymbol
        val mine = state.orders.filter { !it.b2b && it.retailerId == me }
        RiderSettlementResponse(
            success = true, total_cash = sum(d) { it.cashAmount }, total_upi = sum(d) { it.upiAmount },
            total_khata = sum(d, ::khataOf), open_count = d.size,
            settled_count = mine.count { it.settledOn == state.today() },
            upi_proofs = d.filter { it.upiAmount > 0 }.map { RiderSettlementUpiProofDto(it.id, it.customerName ?: "Customer", it.upiAmount, it.paymentProofUrl ?: "") },
            pending_overrides = mine.filter { it.khataOverride == "pending" }.map { RiderSettlementOverrideDto(it.id, it.customerName ?: "Customer", it.customerPhone, it.total, sym) },
            open_drops = d.map {
                RiderSettlementOpenDropDto(it.id, it.customerName ?: "Customer", it.paymentMode, it.cashAmount, it.upiAmount, it.total,
                    it.deliveryBoyName, it.deliveryBoyPhone, sym)
            },
            settlement_history = mine.filter { it.settledOn != null }.groupBy { it.settledOn!! }.toSortedMap(reverseOrder()).map { (day, os) ->
                RiderSettlementHistoryDayDto(day.toString(), os.size, sum(os) { it.cashAmount }, sum(os) { it.upiAmount }, sum(os, ::khataOf),
                    os.groupBy { it.deliveryBoyName?.ifBlank { null } ?: "Unassigned" }.map { (n, r) ->
                        RiderSettlementHistoryRiderDto(n, r.size, sum(r) { it.cashAmount }, sum(r) { it.upiAmount }, sum(r, ::khataOf))
                    })
            },
            message = if (d.isEmpty()) "No open drops to settle" else "${d.size} drop(s) open for settlement",
        )
    },
    r("POST", "api/retailer/rider-settlement/close") {
        val d = drops()
        if (d.any { it.khataOverride == "pending" }) fail(409, "Approve or reject the pending khata overrides first")
        if (d.isEmpty()) return@r RiderSettlementCloseResponse(true, 0, "No open drops to settle")
        val today = state.today()
        d.forEach { it.settledOn = today }
        RiderSettlementCloseResponse(true, d.size, "Settled ${d.size} drop(s) for $today")
    },
    r("GET", "api/wholesalers") {
        val added = state.wholesalers.filter { it.ownerId == me }
        val regs = state.stores.filter { it.role == "wholesaler" && it.id != me } + added.filter { it.linked }.mapNotNull { state.store(it.id) }
        WholesalersResponse(regs.distinctBy { it.id }.map(::wDto) + added.filter { !it.linked }.map(::wDto))
    },
    r("POST", "api/wholesalers") {
        val name = need(body.str("name"), "name"); val phone = need(body.str("phone"), "phone")
        if (digits(phone).length < 7) bad("invalid phone number")
        val before = state.wholesalers.size
        val w = addSupplier(name, phone, body.str("category") ?: "General Wholesale", body.str("address"), body.str("landmark"), body.str("upi_vpa"))
        val dto = if (w.linked) wDto(state.store(w.id)!!) else wDto(w)
        if (state.wholesalers.size == before) AddWholesalerResponse(dto, "${w.name} is already in your wholesaler list")
        else Reply(201, AddWholesalerResponse(dto, if (w.linked) "${w.name} (registered on the platform) added" else "${w.name} added"))
    },
    r("GET", "api/offer-packages") { OfferPackagesResponse(state.offerPackages.filter { it.is_active == 1 }) },
    r("GET", "api/retailer/offer-subscription") {
        val live = liveSub(); val pending = pendingSub()
        val count = liveOffers(me).size; val max = live?.pkg?.max_offers ?: 0
        OfferSubscriptionStatusResponse(live != null, pending != null, live?.let { subDto(it) }, pending?.let { subDto(it) },
            count, max, (max - count).coerceAtLeast(0))
    },
    r("POST", "api/retailer/offer-subscription/subscribe") {
        val id = body.int("package_id") ?: bad("package_id is required")
        val pkg = state.offerPackages.find { it.id == id && it.is_active == 1 } ?: fail(404, "Offer package #$id not found")
        if (pendingSub() != null) fail(409, "An offer subscription request is already pending approval")
        liveSub()?.let { fail(409, "Your ${it.pkg.name} subscription is already active until ${iso(it.expiresAt)}") }
        val s = OfferSubscription(state.next("sub"), me, pkg, body.str("payment_ref"), now(), state::now)
        state.offerSubscriptions += s
        Reply(201, SubscribePackageResponse("${pkg.name} requested: pending approval", s.id, pkg.name, "pending", null, pkg.max_offers))
    },
    r("GET", "api/offers") {
        val sid = query["store_id"]?.toIntOrNull() ?: bad("store_id is required")
        val list = if (sid == me) state.offers.filter { it.storeId == me } else liveOffers(sid)
        OffersResponse(list.sortedByDescending { it.id }.map { offerDto(it) })
    },
    r("POST", "api/offers") {
        publish(need(body.str("title"), "title"), need(body.str("item_name"), "item_name"), body.num("offer_price") ?: bad("offer_price is required"),
            body.str("discount_tag"), body.str("description")) { "Offer #${it.id} published" }
    },
    r("PATCH", "api/offers/{}/toggle") { p ->
        val o = myOffer(p[0])
        if (o.active && o.expiresAt.isAfter(now())) { o.active = false; return@r GenericRetailerResponse("Offer #${o.id} paused") }
        if (!o.expiresAt.isAfter(now())) fail(409, "Offer #${o.id} has expired; clone it to publish again")
        needQuota()
        o.active = true
        GenericRetailerResponse("Offer #${o.id} is live again")
    },
    r("POST", "api/offers/{}/clone") { p ->
        val src = myOffer(p[0])
        publish(body.str("title") ?: src.title, src.itemName, body.num("offer_price") ?: src.price, body.str("discount_tag") ?: src.discountTag,
            src.description) { "Offer #${src.id} cloned as #${it.id}" }
    },
)
