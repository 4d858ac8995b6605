package com.prileno.retailer

/** What the Android Gradle plugin would generate; this Maven build has no such step. */
object BuildConfig {
    const val DEBUG = false
}
