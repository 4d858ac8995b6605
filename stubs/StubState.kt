package com.prileno.retailer.stub

import com.prileno.retailer.data.model.OfferPackageDto
import java.time.*

class Session(val storeId: Int, val staff: Boolean)

class Store(
    val id: Int, var phone: String, var name: String, val role: String, var pin: String,
    /** (question, answer) pairs; answers are kept trimmed and lowercased. */
    val recoveryQuestions: MutableList<Pair<String, String>>, var recoveryCode: String?,
) {
    var staffPin: String? = null; var category: String? = "Grocery"; var upiVpa: String? = null; var payoutMode: String? = "upi"
    var bankAccountNo: String? = null; var bankIfsc: String? = null; var bankAccountName: String? = null
    var address: String? = null; var landmark: String? = null; var lat: Double? = null; var lng: Double? = null
    var isOnline = 1; var openingTime: String? = null; var closingTime: String? = null; var profileImageUrl: String? = null
    var countryCode = "IN"; var currencyCode = "INR"; var currencySymbol = "₹"; var taxName = "GST"; var fcmToken: String? = null
    /** Billing: only test code flips this. The stub never sets it. */
    @Volatile var merchantPassActive: Boolean = false
}

class OrderItem(
    val id: Int, val orderId: Int, var name: String, var qtyRequested: Double, var unit: String,
    var unitPrice: Double = 0.0, var brand: String? = null, var priceHint: String? = null,
) {
    var qtyPacked: Double? = null; var available = 1; var doorstepStatus: String? = null
    var substituteName: String? = null; var substitutePrice = 0.0; var substituteStatus = "none"
}

/** A retail order (customer -> store) or, with b2b = true, a restock order (retailerId buys from wholesalerId). */
class Order(val id: Int, val b2b: Boolean, val retailerId: Int, val createdAt: Instant) {
    var wholesalerId: Int? = null; var wholesalerName: String? = null; var wholesalerPhone: String? = null
    var customerId: Int? = null; var customerName: String? = null; var customerPhone: String? = null
    var address: String? = null; var landmark: String? = null; var category: String? = null; var fulfillment = "delivery"
    var imageUrl: String? = null; var rawText: String? = null; var status = "pending"; var batchLabel: String? = null
    var bagCount = 1; var isOffHours = 0; var total = 0.0; var paymentMode = "cash"; var paymentStatus = "unpaid"
    var deliveryCode: String? = null; var deliveryBoyName: String? = null; var deliveryBoyPhone: String? = null
    var driverToken: String? = null; var slipToken: String? = null; var deliveredAt: Instant? = null
    var cashAmount = 0.0; var upiAmount = 0.0; var paymentProofUrl: String? = null
    /** null, "pending", "approved" or "rejected": khata booking at delivery that went over the limit. */
    var khataOverride: String? = null
    var settledOn: LocalDate? = null
    val items = mutableListOf<OrderItem>()
}

/** A party in one store's khata. A party that is another store on the platform has id == that store's id. */
class KhataParty(val id: Int, val ownerId: Int, var name: String, var phone: String, var type: String, val linkedStoreId: Int?, var maxCreditLimit: Double)

class KhataTxn(
    val id: Int, val ownerId: Int, val partyId: Int, val amount: Double, val txnType: String, val note: String?,
    val createdAt: Instant, var status: String = "confirmed", var proofCode: String? = null,
    val initiatedBy: String? = null, var resolvedAt: Instant? = null,
)

class B2BRepayment(
    val id: Int, val sellerId: Int, val buyerId: Int, val amount: Double, val note: String?, val method: String?,
    val initiatedBy: String, val createdAt: Instant,
) {
    var status = "pending"; var resolvedAt: Instant? = null
}

class Rider(val serverId: Int, val ownerId: Int, var clientId: String?, var name: String, var phone: String, var updatedAt: Instant)

/** A supplier in one store's directory: a registered store (linked = true, id = store id) or an offline one. */
class AddedWholesaler(
    val id: Int, val ownerId: Int, var name: String, var phone: String, var category: String?,
    var address: String?, var landmark: String?, var upiVpa: String?, val linked: Boolean,
)

class Offer(
    val id: Int, val storeId: Int, var title: String, var itemName: String, var price: Double,
    var discountTag: String?, var description: String?, var expiresAt: Instant,
) {
    var active = true
}

class OfferSubscription(
    val id: Int, val storeId: Int, val pkg: OfferPackageDto, val paymentRef: String?, val createdAt: Instant,
    private val now: () -> Instant,
) {
    var activatedAt: Instant? = null
    /** "pending" until test code sets "active" (or "rejected"); the stub never approves by itself. */
    @Volatile var status: String = "pending"
        set(v) { field = v; if (v == "active" && activatedAt == null) activatedAt = now() }
    val expiresAt: Instant? get() = activatedAt?.plus(Duration.ofDays(pkg.validity_days.toLong()))
    fun isLive(at: Instant) = status == "active" && expiresAt?.isAfter(at) == true
}

class WebLoginCode(val storeId: Int, val code: String, val expiresAt: Instant)

class StubState {
    var clock: Clock = Clock.systemDefaultZone()
    /** Credit limit given to a new khata party (KhataPartyDto's default); 0 = unlimited. */
    var defaultCreditLimit: Double = 1000.0
    val stores = mutableListOf<Store>()
    val tokens = mutableMapOf<String, Session>()
    val orders = mutableListOf<Order>()
    val khataParties = mutableListOf<KhataParty>()
    val khataTransactions = mutableListOf<KhataTxn>()
    val b2bRepayments = mutableListOf<B2BRepayment>()
    val riders = mutableListOf<Rider>()
    val wholesalers = mutableListOf<AddedWholesaler>()
    val offers = mutableListOf<Offer>()
    val offerSubscriptions = mutableListOf<OfferSubscription>()
    val webLoginCodes = mutableMapOf<Int, WebLoginCode>()
    val customers = mutableMapOf<String, Int>()
    /** The backend's offer-package catalogue (its product list). */
    val offerPackages = listOf(
        OfferPackageDto(1, "Starter Deals", 199.0, 7, 3, "3 live deals for a week"),
        OfferPackageDto(2, "Growth Deals", 499.0, 30, 10, "10 live deals for a month"),
        OfferPackageDto(3, "Pro Deals", 999.0, 30, 25, "25 live deals for a month"),
    )
    /** Every request and placeCustomerOrder run under this lock; hold it when mutating state from another thread. */
    val lock = Any()
    private val seq = mutableMapOf<String, Int>()

    internal fun next(kind: String): Int = synchronized(seq) { ((seq[kind] ?: 0) + 1).also { seq[kind] = it } }
    fun now(): Instant = clock.instant()
    fun today(): LocalDate = LocalDate.now(clock)
    fun store(id: Int): Store? = stores.find { it.id == id }
    fun storeByPhone(phone: String): Store? = digits(phone).let { d -> stores.find { digits(it.phone) == d } }
    fun order(id: Int): Order? = orders.find { it.id == id }
    /** Closed rider-settlement days of a store (each settled drop keeps its Order.settledOn). */
    fun settlementDays(storeId: Int): List<LocalDate> = orders.filter { it.retailerId == storeId }.mapNotNull { it.settledOn }.distinct().sorted()
    fun subscriptionsOf(storeId: Int): List<OfferSubscription> = offerSubscriptions.filter { it.storeId == storeId }
    fun partiesOf(storeId: Int): List<KhataParty> = khataParties.filter { it.ownerId == storeId }
    fun balance(p: KhataParty): Double = money(khataTransactions.filter { it.ownerId == p.ownerId && it.partyId == p.id && it.status == "confirmed" }
        .sumOf { if (it.txnType == "debit") it.amount else -it.amount })

    /** What the customer's app does with a khata entry sent for approval (status pending_approval). */
    fun resolveKhataEntry(entryId: Int, accept: Boolean) = synchronized(lock) {
        val t = khataTransactions.find { it.id == entryId && it.status == "pending_approval" } ?: error("No pending entry #$entryId")
        t.status = if (accept) "confirmed" else "rejected"; t.resolvedAt = now()
    }

    /** What the customer's app does with a suggested substitute. */
    fun respondSubstitute(orderId: Int, itemId: Int, accept: Boolean) = synchronized(lock) {
        val o = order(orderId) ?: error("No order #$orderId")
        val i = o.items.find { it.id == itemId && it.substituteStatus == "suggested" } ?: error("No suggestion on item #$itemId")
        if (accept) { i.substituteStatus = "accepted"; i.name = i.substituteName ?: i.name; i.unitPrice = i.substitutePrice; i.available = 1 }
        else { i.substituteStatus = "rejected"; i.available = 0 }
        o.recalc()
    }
}
