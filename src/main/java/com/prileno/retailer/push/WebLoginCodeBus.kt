/*
 * Keeps the latest web login code for display and publishes it through a StateFlow that observers
 * collect, while peek reads the same value from an atomic reference. A code arrives either
 * directly through emit or from a push data map whose type is WEB_LOGIN_CODE. Dismissing a code
 * records it, so later emits of that same value are ignored until a different code arrives or
 * clearDismissed runs.
 */
package com.prileno.retailer.push

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WebLoginCodeBus {

    data class Code(
        val value: String,
        val expiresInSeconds: Long? = 300L
    )

    private val latest = AtomicReference<Code?>(null)
    // Blocks re-displaying the code the user already dismissed.
    private val dismissedCode = AtomicReference<String?>(null)

    private val _state = MutableStateFlow<Code?>(null)
    val state: StateFlow<Code?> = _state.asStateFlow()

    fun emit(code: String, expiresInSeconds: Long? = 300L) {
        val cleaned = code.trim()

        /**
         * Codes shorter than four characters after trimming, empty ones included, are dropped and
         * leave the current state untouched.
         */
        if (cleaned.length < 4) return

        if (dismissedCode.get() == cleaned) return

        /**
         * A different incoming code lifts the old dismissal: after dismissing "1234", receiving
         * "5678" shows it, and a later "1234" would show again.
         */
        val hadDifferentDismissed = dismissedCode.get() != null && dismissedCode.get() != cleaned
        if (hadDifferentDismissed) {
            dismissedCode.set(null)
        }

        val payload = Code(value = cleaned, expiresInSeconds = expiresInSeconds)
        latest.set(payload)
        _state.value = payload
    }

    fun emitFromPush(data: Map<String, String>) {
        if (!data["type"].equals("WEB_LOGIN_CODE", ignoreCase = true)) return

        val code = data["code"]?.trim().orEmpty()

        if (code.isNotEmpty()) {
            emit(code)
        }
    }

    fun peek(): Code? = latest.get()

    fun dismiss(code: String) {
        val cleaned = code.trim()
        dismissedCode.set(cleaned)
        clear(cleaned)
    }

    fun clear(code: String? = null) {
        val cur = latest.get()

        if (cur == null) {
            _state.value = null
            return
        }

        // A null argument clears whatever is held; a non-null one clears only on a match, so
        // clearing an older code leaves a newer one visible.
        if (code == null || cur.value == code) {
            latest.compareAndSet(cur, null)
            _state.value = null
        }
    }

    /** Forgets the dismissed code and clears the current code. */
    fun clearDismissed() {
        dismissedCode.set(null)
        clear()
    }
}
