package com.prileno.retailer.ui.delivery

import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric reads the manifest inside the resource apk, which lacks the ComponentActivity that
 * Compose tests host screens in; this declares it to the package manager before the compose rule
 * launches it. Use with a lower rule order than createAndroidComposeRule.
 */
class ComposeHostRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
    }
}

/** Network replies come from the stub on other threads; the shared build machine can be slow. */
const val TIMEOUT = 30_000L

/**
 * Runs what network replies handed back: under the compose test dispatcher a screen's coroutine
 * resumes on the IO thread, so its state writes wait for an apply notification, and its toasts
 * and Main-dispatched work for the main looper.
 */
private fun settle() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for a condition outside the UI (stub state, toasts). */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(TIMEOUT) { settle(); condition() }

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(TIMEOUT) { settle(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
