/*
 * Calls the app's network layer directly against the stub backend. The tests check that requests
 * carry the saved token, that a 401 signs the user out, that the rider directory syncs both ways
 * with the server, and that push tokens are stored and uploaded. StubBackendRule supplies the
 * backend and the session, and most tests either register or sign up first.
 */
package com.prileno.retailer.data

import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.LoginRetailerRequest
import com.prileno.retailer.push.DigiParchiFirebaseMessagingService
import com.prileno.retailer.utils.RiderDirectorySync
import com.prileno.retailer.utils.SavedDeliveryBoy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    @get:Rule val stub = StubBackendRule()
    /**
     * A getter, so it reads the module's current apiService on each use rather than keeping one
     * instance.
     */
    private val api get() = RetailerNetworkModule.apiService

    @Test
    fun loginSavesTheSessionAndLaterRequestsCarryItsToken() = runBlocking {
        stub.register("9800000001", pin = "1234", name = "Sharma Kirana")
        // The store exists but no session is saved yet, so the request goes without a token and
        // gets 401.
        assertEquals(401, api.getKhataSummary().code())

        val auth = api.loginRetailer(LoginRetailerRequest("9800000001", "1234")).body()!!
        stub.session.saveSession(auth.token, auth.user.id, auth.user.name, auth.user.phone, "1234")
        assertTrue(api.getKhataSummary().isSuccessful)
        assertEquals("Sharma Kirana", stub.session.getRetailerName())
    }

    @Test
    fun any401ClearsTheSessionButKeepsTheBackendSetting() = runBlocking {
        // A token the stub does not accept, so the next request is rejected.
        stub.session.saveSession("not-a-token", 5, "Old Store", "9800000009", "1234")
        assertEquals(401, api.getStoreOrders().code())
        assertFalse(stub.session.isLoggedIn())
        // The 401 clears the login but keeps the custom base URL, so the app still talks to the
        // same backend.
        assertEquals(stub.backend.baseUrl, stub.session.getCustomBaseUrl())
    }

    @Test
    fun riderDirectoryPullsMergesPushesUpsertsAndDeletes() = runBlocking {
        stub.signUp()
        // The server knows one rider, the phone another.
        RiderDirectorySync.upsert("Ramesh", "98111 22233", clientId = "r-1")
        stub.session.saveDeliveryBoys(listOf(SavedDeliveryBoy("local-1", "Suresh", "9822233344")))

        RiderDirectorySync.pullAndMerge(stub.session)
        // After the merge the local list holds the rider pulled from the server and the one saved
        // only on the phone.
        assertEquals(listOf("Ramesh", "Suresh"), stub.session.getDeliveryBoys().map { it.name })
        assertEquals(setOf("9811122233", "9822233344"), api.getStoreRiders().body()!!.riders.map { it.phone }.toSet())

        // The hyphenated form still matches the stored digits, so this removes Ramesh from the
        // server.
        RiderDirectorySync.delete("98111-22233")
        // The assertion below shows that this upsert adds no rider to the server list.
        RiderDirectorySync.upsert("Self delivery", "9833344455")
        assertEquals(listOf("9822233344"), api.getStoreRiders().body()!!.riders.map { it.phone })
    }

    @Test
    fun aNewPushTokenIsKeptAndUploadedWhileTheAppStartSendsNoneWithoutOne() {
        stub.signUp()
        val store = stub.backend.state.storeByPhone("9800000001")!!
        // At start the app asks Firebase for a token; unconfigured here, it gets none and sends none.
        DigiParchiRetailerApp.instance.onCreate()
        // Gives the token request started in onCreate time to finish before checking that nothing
        // was sent.
        Thread.sleep(500)
        assertNull(store.fcmToken)
        assertNull(stub.session.getFcmToken())

        val service = Robolectric.setupService(DigiParchiFirebaseMessagingService::class.java)
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", stub.session.getFcmToken())
        val deadline = System.currentTimeMillis() + 5000
        // The upload runs in the background, so this polls every 50 ms for up to 5 s.
        while (store.fcmToken == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("fcm-token-1", store.fcmToken)
    }
}
