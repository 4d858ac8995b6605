/*
 * Test rule that starts a stub backend before each test, points the app's session at its base URL,
 * and stops it afterwards. register creates a store by calling the app's own Retrofit API. signUp
 * does the same, then saves the returned session and billing state the way a real login does.
 * Tests can then launch the app already signed in.
 */
package com.prileno.retailer

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.RegisterRetailerRequest
import com.prileno.retailer.data.model.RetailerAuthResponse
import com.prileno.retailer.stub.RetailerStubBackend
import com.prileno.retailer.utils.BillingGate
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stubs/ backend on 127.0.0.1 for one test and points the app's session (its custom
 * base URL setting) at it. [signUp] registers a store through the app's own API and saves the
 * session as the login screen does.
 */
class StubBackendRule : ExternalResource() {
    val backend = RetailerStubBackend()
    /**
     * A getter, so every read returns the session manager of the current app instance rather than
     * one captured when the rule was built.
     */
    val session: RetailerSessionManager get() = DigiParchiRetailerApp.instance.sessionManager

    override fun before() {
        backend.start()
        // The backend must be started first, because its base URL is only used once it is set
        // here.
        session.setCustomBaseUrl(backend.baseUrl)
    }

    override fun after() = backend.stop()

    fun register(
        phone: String,
        pin: String = "1234",
        name: String = "Store $phone",
        role: String = "retailer",
    ): RetailerAuthResponse = runBlocking {
        // A blocking call on the test thread, so the store exists on the stub before register
        // returns.
        val res = RetailerNetworkModule.apiService.registerRetailer(
            RegisterRetailerRequest(
                phone = phone, name = name, role = role, pin = pin,
                security_q1 = "First school?", security_a1 = "dps",
                security_q2 = "Birth city?", security_a2 = "pune",
            ),
        )
        // A null body means registration failed; the message carries the HTTP code and error body
        // to explain the failure.
        checkNotNull(res.body()) { "register $phone: ${res.code()} ${res.errorBody()?.string()}" }
    }

    fun signUp(
        phone: String = "9800000001",
        pin: String = "1234",
        name: String = "Sharma Kirana",
        role: String = "retailer",
    ): RetailerAuthResponse {
        val auth = register(phone, pin, name, role)
        val u = auth.user
        // The PIN comes from the caller because the auth response carries none.
        session.saveSession(
            token = auth.token, id = u.id, name = u.name, phone = u.phone, pin = pin,
            isStaff = auth.isStaff, role = u.role,
        )
        // Billing state is applied from the same auth response, so billing checks match a normal
        // sign-in.
        BillingGate.applyFromAuth(session, auth)
        return auth
    }
}
