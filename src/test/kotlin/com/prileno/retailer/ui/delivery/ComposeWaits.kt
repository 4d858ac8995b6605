package com.prileno.retailer.ui.delivery

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf

/** Network replies come from the stub on other threads; the shared build machine can be slow. */
const val TIMEOUT = 30_000L

/** Runs what the network replies posted to the main looper (Main-dispatched work, toasts). */
private fun settle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for a condition outside the UI (stub state, toasts). */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(TIMEOUT) { settle(); condition() }

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(TIMEOUT) { settle(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
