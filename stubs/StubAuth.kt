package com.prileno.retailer.stub

import com.prileno.retailer.data.model.*
import java.time.Duration

internal fun userDto(s: Store, staff: Boolean) = RetailerUserDto(s.id, s.phone, s.name, s.role, s.category, s.upiVpa,
    s.payoutMode, s.bankAccountNo, s.bankIfsc, s.bankAccountName, s.address, s.landmark, s.isOnline, s.openingTime,
    s.closingTime, staff, s.profileImageUrl, s.countryCode, s.currencyCode, s.currencySymbol, s.taxName)

private fun Call.signIn(s: Store, staff: Boolean, msg: String, recovery: String? = null): RetailerAuthResponse {
    val paid = s.merchantPassActive
    return RetailerAuthResponse(if (paid) msg else "$msg. $BILLING_MSG", newToken(s, staff), recovery, userDto(s, staff), staff,
        !paid, null, if (paid) null else "MERCHANT_PASS_UNPAID")
}

private fun Call.newToken(s: Store, staff: Boolean) = hex(24).also { state.tokens[it] = Session(s.id, staff) }
private fun norm(a: String?) = a.orEmpty().trim().lowercase()

internal fun authRoutes() = listOf(
    r("POST", "api/auth/register", open = true) {
        val phone = need(body.str("phone"), "phone"); val name = need(body.str("name"), "name"); val pin = checkPin(body.str("pin"))
        if (digits(phone).length < 7) bad("invalid phone number")
        val role = (body.str("role") ?: "retailer").lowercase()
        if (role !in setOf("retailer", "wholesaler")) bad("role must be retailer or wholesaler")
        val qs = (1..3).mapNotNull { n ->
            val q = body.str("security_q$n"); val a = body.str("security_a$n")
            if (n <= 2 && (q.isNullOrBlank() || a.isNullOrBlank())) bad("security question $n and its answer are required")
            if (!q.isNullOrBlank() && !a.isNullOrBlank()) q to norm(a) else null
        }
        if (state.storeByPhone(phone) != null) fail(409, "A store is already registered with this phone number")
        val s = Store(state.next("store"), phone, name, role, pin, qs.toMutableList(), randomDigits(16))
        s.category = body.str("category") ?: if (role == "wholesaler") "Wholesale Grocery" else "Grocery"
        s.upiVpa = body.str("upi_vpa"); s.address = body.str("address"); s.landmark = body.str("landmark")
        s.lat = body.num("lat"); s.lng = body.num("lng"); s.fcmToken = body.str("fcm_token")
        StoreCountries.findByCode(body.str("country_code")).let {
            s.countryCode = it.code; s.currencyCode = it.currencyCode; s.currencySymbol = it.currencySymbol; s.taxName = it.taxName
        }
        state.stores += s
        Reply(201, signIn(s, false, "Store registered", s.recoveryCode))
    },
    r("POST", "api/auth/login", open = true) {
        val s = state.storeByPhone(need(body.str("phone"), "phone"))
        if (s == null || s.pin != body.str("pin")) fail(401, "Invalid phone or PIN")
        body.str("fcm_token")?.let { s.fcmToken = it }
        signIn(s, false, "Login successful")
    },
    r("POST", "api/auth/staff-login", open = true) {
        val s = state.storeByPhone(need(body.str("phone"), "phone"))
        val pin = body.str("staff_pin", "pin")
        if (s == null || s.staffPin == null || s.staffPin != pin) fail(401, "Invalid phone or staff PIN")
        body.str("fcm_token")?.let { s.fcmToken = it }
        signIn(s, true, "Staff login successful")
    },
    r("POST", "api/auth/change-pin") {
        ownerOnly()
        val new = checkPin(body.str("new_pin"), "new_pin")
        if (store.pin != body.str("current_pin")) fail(400, "Current PIN is incorrect")
        store.pin = new
        GenericRetailerResponse("PIN changed")
    },
    r("POST", "api/auth/recovery-code/generate") {
        ownerOnly()
        if (store.pin != body.str("pin")) fail(400, "PIN is incorrect")
        store.recoveryCode = randomDigits(16)
        GenerateRecoveryCodeResponse("New recovery code generated; the old one no longer works", store.recoveryCode!!)
    },
    r("POST", "api/auth/recover-pin/init", open = true) {
        val s = state.storeByPhone(need(body.str("phone"), "phone")) ?: fail(404, "No registered store found with this phone number")
        val q = s.recoveryQuestions
        RecoverInitResponse(q.getOrNull(0)?.first ?: "", q.getOrNull(1)?.first ?: "", q.getOrNull(2)?.first, s.recoveryCode != null)
    },
    r("POST", "api/auth/recover-pin/verify", open = true) {
        val s = state.storeByPhone(need(body.str("phone"), "phone")) ?: fail(404, "No registered store found with this phone number")
        val pin = checkPin(body.str("new_pin"), "new_pin")
        val code = digits(body.str("recovery_code"))
        if (code.isNotEmpty()) {
            if (s.recoveryCode == null || code != s.recoveryCode) fail(401, "Invalid recovery code")
        } else {
            val given = listOf(body.str("answer1", "a1"), body.str("answer2", "a2"), body.str("answer3", "a3"))
            if (given[0].isNullOrBlank() || given[1].isNullOrBlank()) bad("answer both security questions")
            val ok = s.recoveryQuestions.withIndex().all { (i, qa) -> (i == 2 && given[2].isNullOrBlank()) || norm(given[i]) == qa.second }
            if (!ok) fail(401, "Security answers do not match")
        }
        s.pin = pin
        GenericRetailerResponse("PIN reset. Sign in with the new PIN", token = newToken(s, false))
    },
    r("PATCH", "api/auth/profile") {
        val b = body
        val s = store
        if (staff && b.keySet().any { it !in setOf("is_online", "fcm_token") && !b.get(it).isJsonNull }) fail(403, "Only the store owner can edit the store profile")
        val name = b.str("name")?.let { need(it, "name") }
        val staffPin = b.str("staff_pin")?.let { if (it.isEmpty()) "" else checkPin(it, "staff_pin") }
        val online = b.int("is_online")?.also { if (it !in 0..1) bad("is_online must be 0 or 1") }
        val payout = b.str("payout_mode")?.also { if (it !in setOf("upi", "bank")) bad("payout_mode must be upi or bank") }
        for (t in listOf("opening_time", "closing_time")) b.str(t)?.let {
            if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(it)) bad("$t must be HH:mm")
        }
        name?.let { s.name = it }; staffPin?.let { s.staffPin = it.ifEmpty { null } }
        online?.let { s.isOnline = it }; payout?.let { s.payoutMode = it }
        b.str("category")?.let { s.category = it }; b.str("profile_image_url")?.let { s.profileImageUrl = it }
        b.str("upi_vpa")?.let { s.upiVpa = it }; b.str("bank_account_no")?.let { s.bankAccountNo = it }
        b.str("bank_ifsc")?.let { s.bankIfsc = it }; b.str("bank_account_name")?.let { s.bankAccountName = it }
        b.str("address")?.let { s.address = it }; b.str("landmark")?.let { s.landmark = it }
        b.num("lat")?.let { s.lat = it }; b.num("lng")?.let { s.lng = it }; b.str("fcm_token")?.let { s.fcmToken = it }
        b.str("opening_time")?.let { s.openingTime = it }; b.str("closing_time")?.let { s.closingTime = it }
        GenericRetailerResponse("Profile updated", profile_image_url = s.profileImageUrl)
    },
    r("GET", "api/retailer/web-login-code") {
        val now = now()
        val c = state.webLoginCodes[me]?.takeIf { it.expiresAt.isAfter(now) }
            ?: WebLoginCode(me, randomDigits(6), now.plus(Duration.ofMinutes(5))).also { state.webLoginCodes[me] = it }
        WebLoginCodeResponse(true, true, c.code, Duration.between(now, c.expiresAt).seconds, iso(c.expiresAt),
            "Enter this code on the website to sign in")
    },
)
