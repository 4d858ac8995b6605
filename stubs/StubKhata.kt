package com.prileno.retailer.stub

import com.prileno.retailer.data.model.*

/** customer / retailer parties owe the store; wholesaler / supplier parties are owed by it. */
internal fun receivable(type: String) = type == "customer" || type == "retailer"

internal fun Call.party(owner: Int, id: Int): KhataParty? = state.khataParties.find { it.ownerId == owner && it.id == id }

/** The khata link between a wholesaler and a buying store: each appears in the other's khata under its store id. */
internal fun Call.link(sellerId: Int, buyerId: Int) {
    val s = state.store(sellerId)!!; val b = state.store(buyerId)!!
    if (party(sellerId, buyerId) == null) state.khataParties += KhataParty(buyerId, sellerId, b.name, b.phone, "retailer", buyerId, state.defaultCreditLimit)
    if (party(buyerId, sellerId) == null) state.khataParties += KhataParty(sellerId, buyerId, s.name, s.phone, "wholesaler", sellerId, 0.0)
}

internal fun Call.partyFor(owner: Int, name: String, phone: String, type: String): KhataParty =
    state.partiesOf(owner).find { if (digits(phone).isEmpty()) it.phone.isBlank() && it.name.equals(name, true) else digits(it.phone) == digits(phone) }
        ?: KhataParty(state.next("store"), owner, name, phone, type, null, if (receivable(type)) state.defaultCreditLimit else 0.0)
            .also { state.khataParties += it }

internal fun Call.addTxn(owner: Int, p: KhataParty, amount: Double, type: String, note: String?, status: String = "confirmed",
                         by: String? = null, proof: String? = null): KhataTxn =
    KhataTxn(state.next("txn"), owner, p.id, money(amount), type, note, now(), status, proof, by, now().takeIf { by != null })
        .also { state.khataTransactions += it }

private fun Call.partyDto(p: KhataParty): KhataPartyDto {
    val pendingTxns = state.khataTransactions.count { it.ownerId == me && it.partyId == p.id && it.status == "pending_approval" }
    val pendingRepay = state.b2bRepayments.count { r -> r.status == "pending" && initiator(r) != me && setOf(r.sellerId, r.buyerId) == setOf(me, p.linkedStoreId) }
    return KhataPartyDto(
        p.id, p.type, p.name, p.phone, p.type, if (receivable(p.type)) "receivable" else "payable",
        when (p.type) { "customer" -> "Customer Credit"; "retailer" -> "Store Credit (B2B)"; else -> "Supplier Payables" },
        p.maxCreditLimit, state.balance(p), pendingTxns + pendingRepay,
    )
}

private fun Call.txnDto(t: KhataTxn): KhataTransactionDto {
    val p = party(t.ownerId, t.partyId)
    return KhataTransactionDto(t.id, t.ownerId, t.partyId, p?.type ?: "customer", t.amount, t.txnType, t.note, iso(t.createdAt)!!,
        p?.name, p?.phone, t.status, t.proofCode, t.initiatedBy, iso(t.resolvedAt))
}

private fun initiator(r: B2BRepayment) = if (r.initiatedBy == "wholesaler") r.sellerId else r.buyerId

private fun Call.repayDto(r: B2BRepayment): B2BKhataPendingEntry {
    val s = state.store(r.sellerId); val b = state.store(r.buyerId)
    return B2BKhataPendingEntry(r.id, r.amount, "credit", r.note ?: r.method?.let { "Paid via $it" }, r.status, r.initiatedBy,
        s?.name, s?.phone, b?.name, b?.phone, iso(r.createdAt))
}

internal fun khataRoutes() = listOf(
    r("GET", "api/khata/summary") {
        val ps = state.partiesOf(me).map { it to state.balance(it) }
        fun due(f: (KhataParty) -> Boolean) = money(ps.filter { f(it.first) && it.second > 0 }.sumOf { it.second })
        val rec = due { receivable(it.type) }; val pay = due { !receivable(it.type) }
        KhataSummaryResponse(rec, pay, money(rec - pay), store.currencyCode, due { it.type == "wholesaler" }, due { it.type == "retailer" }, due { it.type == "customer" })
    },
    r("GET", "api/khata/parties") {
        val t = query["type"]?.lowercase()
        KhataPartiesResponse(state.partiesOf(me).filter {
            when (t) { null, "", "all" -> true; "receivable" -> receivable(it.type); "payable" -> !receivable(it.type); else -> it.type == t }
        }.sortedByDescending { it.id }.map { partyDto(it) })
    },
    r("GET", "api/khata/ledger/{}") { p ->
        val party = party(me, pathId(p[0])) ?: fail(404, "Party #${p[0]} not found")
        KhataLedgerResponse(state.khataTransactions.filter { it.ownerId == me && it.partyId == party.id }.sortedByDescending { it.id }.map { txnDto(it) })
    },
    r("POST", "api/khata/entry") {
        val amount = body.num("amount") ?: bad("amount is required")
        if (amount <= 0) bad("amount must be greater than 0")
        val type = body.str("txn_type", "direction", "transaction_type")?.lowercase()
        if (type != "debit" && type != "credit") bad("txn_type must be debit or credit")
        val note = body.str("note", "description", "remarks")
        val pid = body.int("party_id")
        val p = if (pid != null) party(me, pid) ?: fail(404, "Party #$pid not found") else {
            val name = need(body.str("party_name", "owner_name", "customer_name"), "party_name")
            val pt = (body.str("party_type", "party_role") ?: "customer").lowercase()
            if (pt !in setOf("customer", "retailer", "wholesaler", "supplier")) bad("unknown party_type $pt")
            partyFor(me, name, body.str("party_phone", "owner_phone", "customer_phone").orEmpty(), pt)
        }
        val bal = state.balance(p)
        if (type == "debit" && receivable(p.type) && p.maxCreditLimit > 0 && bal + amount > p.maxCreditLimit) {
            val t = addTxn(me, p, amount, type, note, status = "pending_approval")
            return@r Reply(202, mapOf(
                "message" to "Credit limit ${p.maxCreditLimit} would be exceeded (due $bal). Sent to ${p.name} for approval",
                "party_id" to p.id, "entry_id" to t.id, "status" to "pending_approval", "net_balance" to bal,
                "max_credit_limit" to p.maxCreditLimit, "is_locked" to true,
            ))
        }
        val t = addTxn(me, p, amount, type, note)
        AddKhataEntryResponse("Entry recorded", p.id, t.id, "confirmed", state.balance(p))
    },
    r("PATCH", "api/khata/limit/{}") { p ->
        val party = party(me, pathId(p[0])) ?: fail(404, "Party #${p[0]} not found")
        val lim = body.num("max_credit_limit") ?: bad("max_credit_limit is required")
        if (lim < 0) bad("max_credit_limit must be >= 0 (0 = unlimited)")
        party.maxCreditLimit = money(lim)
        GenericRetailerResponse(if (lim == 0.0) "Credit limit removed for ${party.name}" else "Credit limit for ${party.name} set to ${party.maxCreditLimit}")
    },
    r("POST", "api/retailer/khata-override/{}") { p ->
        val o = retail(p[0])
        if (o.khataOverride != "pending") fail(409, "Order #${o.id} has no pending khata override")
        val approve = when (need(body.str("action"), "action").lowercase()) {
            "approve", "approved", "accept" -> true
            "reject", "rejected", "decline" -> false
            else -> bad("action must be approve or reject")
        }
        if (approve) bookOrderKhata(o, force = true) else {
            o.khataOverride = "rejected"; o.paymentMode = "cash"; o.paymentStatus = "paid"; o.cashAmount = o.total
        }
        KhataOverrideActionResponse(true, o.id, o.khataOverride,
            if (approve) "Khata override approved: ${o.total} added to ${o.customerName}'s ledger" else "Khata override rejected: rider collects cash")
    },
    r("GET", "api/b2b/khata/pending") {
        B2BKhataPendingResponse(state.b2bRepayments.filter { it.status == "pending" && (it.sellerId == me || it.buyerId == me) }.map { repayDto(it) })
    },
    r("POST", "api/b2b/khata/repayment") {
        val other = body.int("retailer_id") ?: bad("retailer_id is required")
        val amount = body.num("amount") ?: bad("amount is required")
        if (amount <= 0) bad("amount must be greater than 0")
        val mine = party(me, other)?.takeIf { it.linkedStoreId != null } ?: fail(404, "No B2B khata with store #$other")
        val seller = mine.type == "retailer"
        val r = B2BRepayment(state.next("repay"), if (seller) me else other, if (seller) other else me, money(amount),
            body.str("note"), body.str("payment_method"), if (seller) "wholesaler" else "retailer", now())
        state.b2bRepayments += r
        Reply(201, GenericRetailerResponse("Repayment of ${r.amount} recorded; waiting for ${mine.name} to confirm"))
    },
    r("POST", "api/b2b/khata/confirm") {
        val id = body.int("entry_id") ?: bad("entry_id is required")
        val r = state.b2bRepayments.find { it.id == id && (it.sellerId == me || it.buyerId == me) } ?: fail(404, "Repayment #$id not found")
        val ok = when (need(body.str("action"), "action").lowercase()) {
            "confirm", "confirmed", "approve", "accept" -> true
            "reject", "rejected", "decline" -> false
            else -> bad("action must be confirm or reject")
        }
        if (r.status != "pending") fail(409, "Repayment #$id is already ${r.status}")
        if (initiator(r) == me) fail(403, "The other store must confirm this repayment")
        r.status = if (ok) "confirmed" else "rejected"; r.resolvedAt = now()
        if (ok) {
            link(r.sellerId, r.buyerId)
            val proof = randomDigits(6)
            val note = "Repayment #${r.id}" + (r.note?.let { ": $it" } ?: "")
            addTxn(r.sellerId, party(r.sellerId, r.buyerId)!!, r.amount, "credit", note, by = r.initiatedBy, proof = proof)
            addTxn(r.buyerId, party(r.buyerId, r.sellerId)!!, r.amount, "credit", note, by = r.initiatedBy, proof = proof)
        }
        GenericRetailerResponse(if (ok) "Repayment #$id confirmed and locked" else "Repayment #$id rejected")
    },
)
