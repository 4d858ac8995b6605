/*
 * Stores the retailer's login session, store settings, payout details, saved delivery riders and
 * per-rider cash totals in a single SharedPreferences instance that is chosen when the manager is
 * built. The companion tries to build an encrypted store, falls back to the plain preferences file
 * if that throws, and moves any plain entries into the encrypted store. Every getter and setter
 * then reads or writes that one prefs field, and most writes go through asynchronous apply().
 * Riders are kept as one JSON array string that each rider method loads, changes and rewrites
 * whole. logout wipes the store and then writes back a chosen set of values so they survive the
 * next login.
 */
package com.prileno.retailer.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class RetailerSessionManager(context: Context) {

    /**
     * Set once at construction from the companion, so every method below works on the same store,
     * whether encrypted or plain.
     */
    private val prefs = initializePreferences(context)

    companion object {
        private const val SECURE_PREFS_NAME = "digiparchi_retailer_secure_session"
        private const val OLD_PREFS_NAME = "digiparchi_retailer_session"
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_RETAILER_ID = "retailer_id"
        private const val KEY_RETAILER_NAME = "retailer_name"
        private const val KEY_RETAILER_PHONE = "retailer_phone"
        private const val KEY_CURRENCY_SYMBOL = "store_currency_symbol"
        private const val KEY_CURRENCY_CODE = "store_currency_code"
        private const val KEY_TAX_NAME = "store_tax_name"
        private const val KEY_COUNTRY_CODE = "store_country_code"
        private const val KEY_PIN_HASH = "local_pin_hash"
        private const val KEY_RECOVERY_CODE = "user_recovery_code"
        private const val KEY_IS_STAFF = "is_staff"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_IS_ONLINE = "is_online"
        private const val KEY_BATTERY_SETUP_DONE = "battery_setup_done"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_LAST_PHONE = "last_retailer_phone"
        private const val KEY_STORE_CATEGORY = "store_category"
        private const val KEY_PROFILE_IMAGE_URL = "profile_image_url"
        private const val KEY_ROLE = "user_role"
        private const val KEY_BILLING_REQUIRED = "billing_required"
        private const val KEY_BILLING_MESSAGE = "billing_message"
        private const val KEY_LANDMARK = "store_landmark"
        private const val KEY_ADDRESS = "store_address"

        // Returns the encrypted store when it can be built, or else the plain file. Any plain
        // entries are copied into the encrypted store first.
        private fun initializePreferences(context: Context): SharedPreferences {
            val oldPrefs = context.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE)
            val securePrefs = try {
                // getOrCreate reuses an existing AES-256-GCM master key in the Android Keystore,
                // or creates one on first use.
                val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    SECURE_PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (_: Exception) {
                // On any failure the plain store itself is returned, so securePrefs and oldPrefs
                // are the same object and the migration below is skipped.
                oldPrefs
            }

            // Migrate plain preferences into the encrypted store once
            if (securePrefs !== oldPrefs && oldPrefs.all.isNotEmpty()) {
                securePrefs.edit().apply {
                    // Each value is copied with the put method for its runtime type. A value of
                    // any other type matches no branch and is not copied.
                    oldPrefs.all.forEach { (key, value) ->
                        when (value) {
                            is String -> putString(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Set<*> -> @Suppress("UNCHECKED_CAST") putStringSet(key, value as Set<String>)
                        }
                    }
                    apply()
                }
                // Clearing the plain file after the copy leaves it empty, so later constructions
                // find nothing to migrate.
                oldPrefs.edit().clear().apply()
            }

            return securePrefs
        }
    }

    /**
     * Writes all login fields in one editor, so they are applied together. Optional fields only
     * overwrite stored values when the rules below allow it.
     */
    fun saveSession(
        token: String,
        id: Int,
        name: String,
        phone: String,
        pin: String,
        isStaff: Boolean = false,
        category: String = "Grocery",
        profileImageUrl: String? = null,
        countryCode: String = "IN",
        currencySymbol: String = "₹",
        currencyCode: String = "INR",
        taxName: String = "GST",
        address: String? = null,
        landmark: String? = null,
        role: String = "retailer"
    ) {
        val editor = prefs.edit()
            .putString(KEY_TOKEN, token)
            .putInt(KEY_RETAILER_ID, id)
            .putString(KEY_RETAILER_NAME, name)
            .putString(KEY_RETAILER_PHONE, phone)
            .putBoolean(KEY_IS_STAFF, isStaff)
            .putString(KEY_ROLE, role.ifBlank { "retailer" })
            .putString(KEY_STORE_CATEGORY, category)
            .putString(KEY_LAST_PHONE, phone)
            .putString(KEY_COUNTRY_CODE, countryCode)
            .putString(KEY_CURRENCY_SYMBOL, currencySymbol)
            .putString(KEY_CURRENCY_CODE, currencyCode)
            .putString(KEY_TAX_NAME, taxName)

        // Only save PIN if provided and the user is not staff
        if (pin.isNotBlank() && !isStaff) {
            // If the user is staff or the pin is blank, any pin already stored is left as it is,
            // not cleared.
            editor.putString(KEY_PIN_HASH, pin)
        }

        // Only enable biometric by default if not already set
        if (!prefs.contains(KEY_BIOMETRIC_ENABLED)) {
            // Only the first session sets this flag. Later logins keep whatever
            // setBiometricEnabled stored.
            editor.putBoolean(KEY_BIOMETRIC_ENABLED, true)
        }

        // A null or blank URL keeps the URL already stored instead of removing it.
        if (!profileImageUrl.isNullOrBlank()) {
            editor.putString(KEY_PROFILE_IMAGE_URL, profileImageUrl)
        }

        // Null leaves the stored address or landmark unchanged, but an empty string overwrites it.
        if (address != null) editor.putString(KEY_ADDRESS, address)
        if (landmark != null) editor.putString(KEY_LANDMARK, landmark)

        editor.apply()

        // Sync global currency helper
        CurrencyHelper.defaultSymbol = currencySymbol
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * Blank tokens are ignored, so the current token and isLoggedIn stay as they were.
     */
    fun updateAuthToken(token: String) {
        if (token.isNotBlank()) {
            prefs.edit().putString(KEY_TOKEN, token).apply()
        }
    }
    /**
     * Returns -1 when no session has been saved yet.
     */
    fun getRetailerId(): Int = prefs.getInt(KEY_RETAILER_ID, -1)
    fun getRetailerName(): String = prefs.getString(KEY_RETAILER_NAME, "My Store") ?: "My Store"
    fun getRetailerPhone(): String = prefs.getString(KEY_RETAILER_PHONE, "") ?: ""
    /**
     * Reads back exactly the string that saveSession or updatePin wrote. logout keeps this value.
     */
    fun getSavedPin(): String? = prefs.getString(KEY_PIN_HASH, null)
    fun updatePin(newPin: String) = prefs.edit().putString(KEY_PIN_HASH, newPin).apply()

    /**
     * The code is trimmed before it is stored, so " AB12 " is saved as "AB12".
     */
    fun saveRecoveryCode(code: String) = prefs.edit().putString(KEY_RECOVERY_CODE, code.trim()).apply()
    fun getRecoveryCode(): String? = prefs.getString(KEY_RECOVERY_CODE, null)

    fun isStaff(): Boolean = prefs.getBoolean(KEY_IS_STAFF, false)

    /**
     * If billing is required but the message is blank, any earlier message is kept. Clearing the
     * flag also removes the message, so getBillingMessage falls back to its default text.
     */
    fun setBillingRequired(required: Boolean, message: String? = null) {
        val e = prefs.edit().putBoolean(KEY_BILLING_REQUIRED, required)
        if (required && !message.isNullOrBlank()) e.putString(KEY_BILLING_MESSAGE, message)
        if (!required) e.remove(KEY_BILLING_MESSAGE)
        e.apply()
    }
    fun isBillingRequired(): Boolean = prefs.getBoolean(KEY_BILLING_REQUIRED, false)
    fun getBillingMessage(): String = prefs.getString(
        KEY_BILLING_MESSAGE,
        "Store subscription inactive. Renew Merchant Pass on the billing page to accept and pack orders."
    ) ?: "Store subscription inactive. Renew Merchant Pass on the billing page to accept and pack orders."
    fun getRole(): String = prefs.getString(KEY_ROLE, "retailer") ?: "retailer"
    /**
     * The check ignores case, so a stored "Wholesaler" counts.
     */
    fun isWholesaler(): Boolean = getRole().equals("wholesaler", ignoreCase = true)

    /**
     * Depends only on whether a token is present. logout removes the token, so this becomes false
     * afterwards.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    fun saveFcmToken(token: String) = prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
    fun getFcmToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    /**
     * Reads as online when the flag has never been set.
     */
    fun isOnline(): Boolean = prefs.getBoolean(KEY_IS_ONLINE, true)
    fun setOnline(online: Boolean) = prefs.edit().putBoolean(KEY_IS_ONLINE, online).apply()

    // Battery setup state
    fun isBatterySetupDone(): Boolean = prefs.getBoolean(KEY_BATTERY_SETUP_DONE, false)
    fun setBatterySetupDone(done: Boolean) = prefs.edit().putBoolean(KEY_BATTERY_SETUP_DONE, done).apply()

    /**
     * Opening and closing times use literal keys, not companion constants, and logout does not
     * keep them.
     */
    fun getOpeningTime(): String = prefs.getString("opening_time", "07:00") ?: "07:00"
    fun setOpeningTime(time: String) = prefs.edit().putString("opening_time", time).apply()

    fun getClosingTime(): String = prefs.getString("closing_time", "22:00") ?: "22:00"
    fun setClosingTime(time: String) = prefs.edit().putString("closing_time", time).apply()

    fun getStoreCategory(): String = prefs.getString(KEY_STORE_CATEGORY, "Grocery") ?: "Grocery"
    fun setStoreCategory(category: String) = prefs.edit().putString(KEY_STORE_CATEGORY, category).apply()

    fun getUpiVpa(): String = prefs.getString("upi_vpa", "") ?: ""
    fun setUpiVpa(vpa: String) = prefs.edit().putString("upi_vpa", vpa).apply()

    /** Withdrawal destination: "upi" or "bank" */
    fun getPayoutMode(): String = prefs.getString("payout_mode", "upi") ?: "upi"
    /**
     * Any mode other than exactly "bank" is stored as "upi", so "Bank" becomes "upi".
     */
    fun setPayoutMode(mode: String) = prefs.edit()
        .putString("payout_mode", if (mode == "bank") "bank" else "upi").apply()

    fun getBankAccountNo(): String = prefs.getString("bank_account_no", "") ?: ""
    fun setBankAccountNo(value: String) = prefs.edit().putString("bank_account_no", value).apply()

    fun getBankIfsc(): String = prefs.getString("bank_ifsc", "") ?: ""
    fun setBankIfsc(value: String) = prefs.edit().putString("bank_ifsc", value).apply()

    fun getBankAccountName(): String = prefs.getString("bank_account_name", "") ?: ""
    fun setBankAccountName(value: String) = prefs.edit().putString("bank_account_name", value).apply()

    fun getAddress(): String = prefs.getString(KEY_ADDRESS, "") ?: ""
    fun getLandmark(): String = prefs.getString(KEY_LANDMARK, "") ?: ""
    /**
     * A null argument leaves that field unchanged, so an address can be updated without touching
     * the landmark.
     */
    fun setAddress(address: String?, landmark: String? = null) {
        val e = prefs.edit()
        if (address != null) e.putString(KEY_ADDRESS, address)
        if (landmark != null) e.putString(KEY_LANDMARK, landmark)
        e.apply()
    }

    fun getStaffPin(): String? = prefs.getString("staff_pin", null)
    /**
     * A null or blank pin removes the key, so getStaffPin then returns null rather than an empty
     * string.
     */
    fun setStaffPin(pin: String?) {
        if (pin.isNullOrBlank()) prefs.edit().remove("staff_pin").apply()
        else prefs.edit().putString("staff_pin", pin).apply()
    }

    fun getProfileImageUrl(): String? = prefs.getString(KEY_PROFILE_IMAGE_URL, null)
    fun setProfileImageUrl(url: String?) {
        if (url.isNullOrBlank()) prefs.edit().remove(KEY_PROFILE_IMAGE_URL).apply()
        else prefs.edit().putString(KEY_PROFILE_IMAGE_URL, url).apply()
    }

    /**
     * Returns true when the key is absent. The default passed to getBoolean is also true, so the
     * result is the same either way.
     */
    fun isBiometricEnabled(): Boolean {
        if (!prefs.contains(KEY_BIOMETRIC_ENABLED)) return true
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, true)
    }
    fun setBiometricEnabled(enabled: Boolean) {
        // Uses commit(), which writes synchronously and blocks the caller until the value is
        // saved. The other setters here use apply().
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).commit()
    }

    fun getLastPhone(): String = prefs.getString(KEY_LAST_PHONE, "") ?: ""
    fun setLastPhone(phone: String) = prefs.edit().putString(KEY_LAST_PHONE, phone).apply()

    // --- SAVED DELIVERY BOYS ---

    fun getDeliveryBoys(): List<SavedDeliveryBoy> {
        // A missing key gives an empty list. A string that fails to parse also gives an empty
        // list, and the next save overwrites it.
        val jsonStr = prefs.getString("saved_delivery_boys", null) ?: return emptyList()
        return try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<SavedDeliveryBoy>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Missing or blank image fields become null, matching saveDeliveryBoys, which
                // leaves null fields out of the JSON.
                list.add(SavedDeliveryBoy(
                    id = obj.optString("id", ""),
                    name = obj.optString("name", ""),
                    phone = obj.optString("phone", ""),
                    profileImagePath = obj.optString("profile_image_path", "").ifBlank { null },
                    profileImageUrl = obj.optString("profile_image_url", "").ifBlank { null }
                ))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the whole stored list with the given one and keeps its order.
     */
    fun saveDeliveryBoys(list: List<SavedDeliveryBoy>) {
        val array = JSONArray()
        list.forEach { boy ->
            val obj = JSONObject()
            obj.put("id", boy.id)
            obj.put("name", boy.name)
            obj.put("phone", boy.phone)
            boy.profileImagePath?.let { obj.put("profile_image_path", it) }
            boy.profileImageUrl?.let { obj.put("profile_image_url", it) }
            array.put(obj)
        }
        prefs.edit().putString("saved_delivery_boys", array.toString()).apply()
    }

    /**
     * Adds a rider, or replaces one with the same phone. On success it returns the stored entry;
     * it returns a failure when the name or phone is empty, or when the name is the reserved text.
     */
    fun addDeliveryBoy(name: String, phone: String): Result<SavedDeliveryBoy> {
        // Standardize phone: pick only digits if possible, or trim
        val cleanPhone = phone.filter { it.isDigit() }.ifBlank { phone.trim() }
        val cleanName = name.trim()

        if (cleanPhone.isEmpty() || cleanName.isEmpty()) return Result.failure(IllegalArgumentException("Enter rider name and mobile"))
        if (cleanName.equals("Self delivery", ignoreCase = true)) return Result.failure(IllegalArgumentException("\"Self delivery\" is reserved"))

        val current = getDeliveryBoys().toMutableList()
        // Match by digits-only phone or exact string
        val match = current.find {
            it.phone.filter { char -> char.isDigit() } == cleanPhone ||
            it.phone == cleanPhone
        }
        // Removes every entry that matches, not just the first, which also drops duplicates before
        // the new entry is added.
        current.removeAll {
            it.phone.filter { char -> char.isDigit() } == cleanPhone ||
            it.phone == cleanPhone
        }
        // A new rider gets the current time in milliseconds, as a string, for its id.
        val id = match?.id ?: System.currentTimeMillis().toString()
        val saved = SavedDeliveryBoy(
            id,
            cleanName,
            cleanPhone,
            profileImagePath = match?.profileImagePath,
            profileImageUrl = match?.profileImageUrl
        )
        current.add(saved)
        saveDeliveryBoys(current)
        return Result.success(saved)
    }

    /** Merges riders from the server into the locally saved list, keyed by digits-only phone. */
    @Throws(IOException::class)
    fun mergeServerRiders(serverRiders: List<SavedDeliveryBoy>) {
        // An empty server list returns early, so the stored list is not rewritten or re-sorted.
        if (serverRiders.isEmpty()) return
        // Local riders are keyed by their digits-only phone. If two local riders share digits, the
        // later one replaces the earlier one.
        val merged = getDeliveryBoys().associateBy { it.phone.filter { c -> c.isDigit() } }.toMutableMap()
        serverRiders.forEach { remote ->
            val key = remote.phone.filter { it.isDigit() }
            // Server entries with fewer than six digits or a blank name are skipped.
            if (key.length < 6 || remote.name.isBlank()) return@forEach
            val existing = merged[key]
            // The id comes from the local entry first, then the server entry, then the current
            // time, so a known rider keeps its local id.
            val id = existing?.id?.takeIf { it.isNotBlank() }
                ?: remote.id.takeIf { it.isNotBlank() }
                ?: System.currentTimeMillis().toString()
            // The local photo path is always kept. The local URL wins over the server URL, and the
            // phone is stored as digits only.
            merged[key] = SavedDeliveryBoy(
                id = id,
                name = remote.name.trim(),
                phone = key,
                profileImagePath = existing?.profileImagePath,
                profileImageUrl = existing?.profileImageUrl ?: remote.profileImageUrl
            )
        }
        // Local-only riders stay in the list, and the whole list is saved sorted by lowercase
        // name.
        saveDeliveryBoys(merged.values.sortedBy { it.name.lowercase() })
    }

    /**
     * Does nothing when no rider has that id. Passing null clears the photo path.
     */
    fun updateDeliveryBoyPhoto(riderId: String, imagePath: String?) {
        val list = getDeliveryBoys().toMutableList()
        val idx = list.indexOfFirst { it.id == riderId }
        if (idx < 0) return
        val current = list[idx]
        list[idx] = current.copy(profileImagePath = imagePath)
        saveDeliveryBoys(list)
    }

    fun findDeliveryBoy(name: String?, phone: String?): SavedDeliveryBoy? {
        val boys = getDeliveryBoys()
        // A phone lookup needs at least six digits, so "12345" skips straight to the name lookup.
        val cleanPhone = phone?.filter { it.isDigit() }?.takeIf { it.length >= 6 }
        if (cleanPhone != null) {
            boys.find { it.phone.filter { c -> c.isDigit() } == cleanPhone }?.let { return it }
        }
        val cleanName = name?.trim()?.takeIf { it.isNotBlank() }
        if (cleanName != null) {
            // Compares the trimmed name ignoring case and returns the first match, or null.
            return boys.find { it.name.equals(cleanName, ignoreCase = true) }
        }
        return null
    }

    fun removeDeliveryBoy(phone: String) {
        val current = getDeliveryBoys().toMutableList()
        // Compares the stored phone string exactly, trimming only the argument. A stored
        // "9876543210" is not matched by "98765 43210".
        val removed = current.filter { it.phone == phone.trim() }
        current.removeAll { it.phone == phone.trim() }
        saveDeliveryBoys(current)
        // Photos are deleted only after the reduced list has been saved.
        removed.forEach {
            RiderPhotoStorage.deletePhoto(it.profileImagePath)
        }
    }

    // --- CASH LEDGER TRACKING --- //

    fun getDeliveryBoyCash(phone: String): Double {
        // The key uses the trimmed phone, so " 98" and "98" share one entry. Totals are stored as
        // Float and read back as Double, with 0.0 when none is stored.
        return prefs.getFloat("cash_ledger_${phone.trim()}", 0f).toDouble()
    }

    fun recordDeliveryBoyCash(phone: String, amount: Double) {
        val current = getDeliveryBoyCash(phone)
        // Adds the amount to the current total, so a negative amount lowers it. For example, 100.0
        // plus -40.0 stores 60.0.
        prefs.edit().putFloat("cash_ledger_${phone.trim()}", (current + amount).toFloat()).apply()
    }

    fun settleDeliveryBoyCash(phone: String) {
        // Removing the key makes getDeliveryBoyCash return 0.0 until more cash is recorded.
        prefs.edit().remove("cash_ledger_${phone.trim()}").apply()
    }

    // --- END CASH LEDGER --- //

    fun getCountryCode(): String = prefs.getString(KEY_COUNTRY_CODE, "IN") ?: "IN"
    fun setCountryCode(code: String) = prefs.edit().putString(KEY_COUNTRY_CODE, code).apply()

    fun getCurrencySymbol(): String = prefs.getString(KEY_CURRENCY_SYMBOL, "₹") ?: "₹"
    fun setCurrencySymbol(symbol: String) = prefs.edit().putString(KEY_CURRENCY_SYMBOL, symbol).apply()

    fun getCurrencyCode(): String = prefs.getString(KEY_CURRENCY_CODE, "INR") ?: "INR"
    fun setCurrencyCode(code: String) = prefs.edit().putString(KEY_CURRENCY_CODE, code).apply()

    fun getTaxName(): String = prefs.getString(KEY_TAX_NAME, "GST") ?: "GST"
    fun setTaxName(taxName: String) = prefs.edit().putString(KEY_TAX_NAME, taxName).apply()

    fun getCustomBaseUrl(): String? = prefs.getString("custom_base_url", null)
    fun setCustomBaseUrl(url: String?) {
        if (url.isNullOrBlank()) prefs.edit().remove("custom_base_url").apply()
        else {
            val formattedUrl = if (!url.endsWith("/")) "$url/" else url
            prefs.edit().putString("custom_base_url", formattedUrl).apply()
        }
    }

    /**
     * Uses the same partial wipe as logout.
     */
    fun clearSession() {
        logout()
    }

    /**
     * Every value to keep is read before the clear below, because the clear also removes it. The
     * token, id, name, currency, tax, role, address and payout fields are not kept.
     */
    fun logout() {
        val customBaseUrl = getCustomBaseUrl()
        val lastPhone = getLastPhone()
        // getCountryCode returns "IN" when nothing is stored, so this key is always written back,
        // even if it was never set.
        val lastCountry = getCountryCode()
        val biometricEnabled = isBiometricEnabled()
        val pin = getSavedPin()
        val recoveryCode = getRecoveryCode()
        val profileImage = getProfileImageUrl()
        val deliveryBoys = prefs.getString("saved_delivery_boys", null)

        // Ledger keys are found by their prefix, because each rider has its own key.
        val cashEntries = prefs.all.filter { (key, _) -> key.startsWith("cash_ledger_") }

        // The clear and the following puts use separate editors applied in order, so the restored
        // values end up in memory after the wipe.
        prefs.edit().clear().apply()

        val editor = prefs.edit()
        if (customBaseUrl != null) editor.putString("custom_base_url", customBaseUrl)
        if (lastPhone.isNotBlank()) editor.putString(KEY_LAST_PHONE, lastPhone)
        if (lastCountry.isNotBlank()) editor.putString(KEY_COUNTRY_CODE, lastCountry)
        if (!pin.isNullOrBlank()) editor.putString(KEY_PIN_HASH, pin)
        if (!recoveryCode.isNullOrBlank()) editor.putString(KEY_RECOVERY_CODE, recoveryCode)
        if (!profileImage.isNullOrBlank()) editor.putString(KEY_PROFILE_IMAGE_URL, profileImage)
        if (!deliveryBoys.isNullOrBlank()) editor.putString("saved_delivery_boys", deliveryBoys)

        // Restore cash ledger entries
        cashEntries.forEach { (key, value) ->
            when (value) {
                is Float -> editor.putFloat(key, value)
                is Double -> editor.putFloat(key, value.toFloat())
                is Int -> editor.putFloat(key, value.toFloat())
                is Long -> editor.putFloat(key, value.toFloat())
                is String -> value.toFloatOrNull()?.let { editor.putFloat(key, it) }
            }
        }

        // Preserve user preference for biometrics
        editor.putBoolean(KEY_BIOMETRIC_ENABLED, biometricEnabled)
        // Staff status is always reset to false, whatever the previous session was.
        editor.putBoolean(KEY_IS_STAFF, false)

        editor.apply()
    }
}
