package com.prileno.retailer

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Effect context for Compose tests: effects resume on the main thread, as in the app. The test
 * default resumes them on OkHttp's threads, where Toast and navigation can't run and the screens'
 * state writes may not be seen; delays stay off the main looper.
 */
class MainThreadDispatcher : CoroutineDispatcher() {
    private val handler = Handler(Looper.getMainLooper())
    override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
}
