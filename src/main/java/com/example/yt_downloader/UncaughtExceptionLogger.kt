/*
 * Sends exceptions that escape coroutines to Android's error log under the DownloadService tag,
 * once this handler is installed in a coroutine context.
 */
package com.example.yt_downloader

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// ─── Coroutine ────────────────────────────────────────────────────────────────
// Logs exceptions that escape the service's coroutines.
class UncaughtExceptionLogger :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Coroutines find this through the CoroutineExceptionHandler key given to the superclass;
     * Log.e records the stack trace, and nothing is rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("DownloadService", "Uncaught coroutine exception", exception)
    }
}
