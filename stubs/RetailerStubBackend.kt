// RetailerStubBackend: a small in-memory replacement of the retail backend, for tests and local runs.
// It is NOT the real server: nothing is persisted, no payment or push happens, no data is seeded.
// It serves the app's Retrofit API (data/api/RetailerApiService.kt) with the JSON of data/model.
// Billing stays in force: the stub never makes a store paid nor approves an offer subscription;
// only test code may set Store.merchantPassActive or OfferSubscription.status.
package com.prileno.retailer.stub

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.*
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RetailerStubBackend {
    val state = StubState()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    private val routes: List<Route> = authRoutes() + orderRoutes() + b2bRoutes() + khataRoutes() + storeRoutes()

    /** Binds 127.0.0.1 only; port 0 picks a free port. Returns the real port. */
    fun start(port: Int = 0): Int {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "retailer-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    /** What a customer's app would send: a new pending retail order for the store. Returns its id. */
    fun placeCustomerOrder(
        storeId: Int, customerName: String, customerPhone: String,
        items: List<Pair<String, Double>>, fulfillment: String = "pickup",
        paymentMode: String = "cash", unitPrices: List<Double>? = null, rawText: String? = null,
    ): Int = synchronized(state.lock) {
        val s = requireNotNull(state.store(storeId)) { "No store #$storeId" }
        require(items.isNotEmpty() || !rawText.isNullOrBlank()) { "An order needs at least one item or a written list" }
        require(fulfillment in setOf("pickup", "delivery")) { "fulfillment must be pickup or delivery" }
        require(unitPrices == null || unitPrices.size == items.size) { "unitPrices must match items" }
        require(customerName.isNotBlank() && digits(customerPhone).length >= 7) { "customer name and phone required" }
        val o = Order(state.next("order"), false, storeId, state.now())
        o.customerId = state.customers.getOrPut(digits(customerPhone)) { state.next("customer") }
        o.customerName = customerName.trim(); o.customerPhone = customerPhone.trim()
        o.fulfillment = fulfillment; o.rawText = rawText
        o.paymentMode = paymentMode.trim().lowercase()
        o.paymentStatus = if (o.paymentMode == "online" || o.paymentMode == "prepaid") "paid" else "unpaid"
        o.category = s.category
        o.slipToken = hex(12)
        o.isOffHours = if (s.isOnline == 0) 1 else 0
        items.forEachIndexed { i, (name, qty) ->
            require(name.isNotBlank() && qty > 0) { "Item $i needs a name and a positive quantity" }
            val price = unitPrices?.get(i) ?: 0.0
            o.items += OrderItem(state.next("item"), o.id, name.trim(), qty, "pcs", price,
                priceHint = if (price > 0) "${s.currencySymbol}$price" else null)
        }
        o.recalc()
        state.orders += o
        o.id
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        var body: Any
        try {
            val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            val hits = routes.mapNotNull { r -> r.match(segs)?.let { r to it } }
            if (hits.isEmpty()) fail(404, "Not found: /${segs.joinToString("/")}")
            val (route, params) = hits.find { it.first.method == ex.requestMethod } ?: fail(405, "Method ${ex.requestMethod} not allowed here")
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (raw.isBlank()) JsonObject() else
                runCatching { JsonParser.parseString(raw).asJsonObject }.getOrElse { bad("body must be a JSON object") }
            val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim()
            body = synchronized(state.lock) {
                val session = token?.let { state.tokens[it] }?.takeIf { state.store(it.storeId) != null }
                if (!route.open && session == null) fail(401, "Unauthorized: sign in again")
                when (val res = route.fn(Call(state, json, query, session), params)) {
                    is Reply -> { code = res.code; res.body }
                    else -> res
                }
            }
        } catch (e: StubError) {
            code = e.code; body = mapOf("message" to e.message)
        } catch (e: Exception) {
            code = 500; body = mapOf("message" to "Stub error: ${e.message}")
        }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

internal class StubError(val code: Int, message: String) : RuntimeException(message)

internal fun fail(code: Int, msg: String): Nothing = throw StubError(code, msg)
internal fun bad(msg: String): Nothing = fail(400, "Validation Error: $msg")

internal const val BILLING_MSG = "Merchant Pass inactive: subscription unpaid. Renew the Merchant Pass to process orders."

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

internal class Reply(val code: Int, val body: Any)

internal class Route(val method: String, pattern: String, val open: Boolean, val fn: Call.(List<String>) -> Any) {
    private val parts = pattern.split('/')
    fun match(segs: List<String>): List<String>? {
        if (segs.size != parts.size) return null
        val out = mutableListOf<String>()
        for (i in parts.indices) if (parts[i] == "{}") out += segs[i] else if (parts[i] != segs[i]) return null
        return out
    }
}

internal fun r(method: String, pattern: String, open: Boolean = false, fn: Call.(List<String>) -> Any) = Route(method, pattern, open, fn)

internal class Call(val state: StubState, val body: JsonObject, val query: Map<String, String>, val session: Session?) {
    val store: Store get() = state.store(session!!.storeId)!!
    val me: Int get() = session!!.storeId
    val staff: Boolean get() = session?.staff == true
    fun paid() { if (!store.merchantPassActive) fail(403, BILLING_MSG) }
    fun ownerOnly() { if (staff) fail(403, "Only the store owner can do this") }
    fun now(): Instant = state.now()
}

internal fun JsonObject.el(vararg k: String): JsonElement? = k.firstNotNullOfOrNull { get(it)?.takeUnless { e -> e.isJsonNull } }
internal fun JsonObject.str(vararg k: String): String? = el(*k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
internal fun JsonObject.num(vararg k: String): Double? = el(*k)?.let { e ->
    val d = runCatching { e.asDouble }.getOrElse { bad("${k[0]} must be a number") }
    if (!d.isFinite()) bad("${k[0]} must be a number") else d
}
internal fun JsonObject.int(vararg k: String): Int? = num(*k)?.toInt()
internal fun JsonObject.bool(vararg k: String): Boolean? = el(*k)?.asJsonPrimitive?.let { if (it.isBoolean) it.asBoolean else it.asString.let { s -> s == "1" || s.equals("true", true) } }
internal fun JsonObject.objs(vararg k: String): List<JsonObject> = (el(*k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
internal fun JsonObject.strs(vararg k: String): List<String> = (el(*k) as? JsonArray)?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() } } ?: emptyList()
internal fun JsonObject.ints(vararg k: String): List<Int> = (el(*k) as? JsonArray)?.mapNotNull { e -> runCatching { e.asInt }.getOrNull() } ?: emptyList()

internal fun need(v: String?, name: String): String = v?.takeIf { it.isNotBlank() } ?: bad("$name is required")
internal fun pathId(s: String): Int = s.toIntOrNull() ?: fail(404, "Not found: $s")
internal fun digits(s: String?): String = s.orEmpty().filter(Char::isDigit)
internal fun money(d: Double): Double = Math.round(d * 100) / 100.0
internal fun iso(i: Instant?): String? = i?.truncatedTo(ChronoUnit.SECONDS)?.toString()
private val rnd = SecureRandom()
internal fun randomDigits(n: Int): String = (1..n).map { '0' + rnd.nextInt(10) }.joinToString("")
internal fun hex(bytes: Int): String = ByteArray(bytes).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
internal fun checkPin(pin: String?, name: String = "pin"): String =
    pin?.trim()?.takeIf { it.length == 4 && it.all(Char::isDigit) } ?: bad("$name must be exactly 4 digits")

internal fun Order.lineAmount(i: OrderItem, countMissing: Boolean = false): Double = when {
    i.available == 0 || (!countMissing && i.doorstepStatus == "missing") -> 0.0
    b2b || i.unit.equals("line", true) -> i.unitPrice
    else -> i.unitPrice * (i.qtyPacked ?: i.qtyRequested)
}

internal fun Order.recalc() { total = money(items.sumOf { lineAmount(it) }) }
