/*
 * Builds one lazily created Retrofit service on an OkHttp client whose first interceptor rewrites
 * each request's scheme, host and port from AppConfig and adds the session token and a JSON Accept
 * header. Both values are read per request, so a new server address or a new login applies without
 * rebuilding the client. The interceptor also posts connection errors to AppConfig, clears them on
 * success and drops the session on HTTP 401.
 */
package com.prileno.retailer.data.api

import com.prileno.retailer.BuildConfig
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.utils.AppConfig

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetailerNetworkModule {

    // Single interceptor that dynamically reads the live baseUrl AND injects the Bearer token.
    private val dynamicHostAndAuthInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // 1. Inject dynamic base Host/Scheme from AppConfig
        val currentBaseUrl = AppConfig.getBaseUrl().toHttpUrlOrNull()
        // If AppConfig's URL does not parse, the request goes to the fixed Retrofit root
        // unchanged; only scheme, host and port are copied, so any path in the configured URL is
        // not applied.
        if (currentBaseUrl != null) {
            val newUrl = originalRequest.url.newBuilder()
                .scheme(currentBaseUrl.scheme)
                .host(currentBaseUrl.host)
                .port(currentBaseUrl.port)
                .build()
            requestBuilder.url(newUrl)
        }

        // 2. Inject Authorization Token
        val token = DigiParchiRetailerApp.instance.sessionManager.getToken()
        // Read on every call, so a token stored after login is used at once, and a cleared session
        // sends no header.
        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        requestBuilder.addHeader("Accept", "application/json")

        // 3. Process the request safely
        val response = try {
            chain.proceed(requestBuilder.build())
        } catch (e: IOException) {
            // IOException is caught before the general Exception; both branches post a message and
            // rethrow, so the suspend call still fails at its caller.
            AppConfig.postNetworkError("Cannot connect to server. Please check your internet connection or server IP.")
            throw e
        } catch (e: Exception) {
            AppConfig.postNetworkError(e.localizedMessage ?: "Unexpected network error occurred")
            throw e
        }
        // Any 401, including one from a login call, clears the stored session; other failures,
        // such as a 500, leave an earlier posted error in place.
        if (response.code == 401) {
            DigiParchiRetailerApp.instance.sessionManager.clearSession()
        } else if (response.isSuccessful) {
            AppConfig.clearNetworkError()
        }
        response
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(dynamicHostAndAuthInterceptor)
            .addInterceptor(HttpLoggingInterceptor().apply {
                // Added after the host interceptor, so it logs the rewritten URL and injected
                // headers, with the token masked.
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                redactHeader("Authorization")
            })
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    val apiService: RetailerApiService by lazy {
        Retrofit.Builder()
            // Placeholder host to satisfy Retrofit's requirement of having a baseUrl.
            // The scheme, host and port are overridden inside the interceptor whenever the configured base URL is valid.
            .baseUrl("https://retail-api.example/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RetailerApiService::class.java)
    }
}
