/*
 * Starts DownloadService under Robolectric with extras read from JVM system properties, waits up
 * to ten minutes for it to stop itself, then prints every event it broadcast and the size of the
 * last saved file. The top-level helpers below are shared with DownloadServiceTest.
 */
package com.example.yt_downloader

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The start, not one of the tests: starts DownloadService with the -D extras, as README shows. */
@RunWith(RobolectricTestRunner::class)
class DownloadRun {
    @Test
    fun run() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DownloadService::class.java)
        for (key in listOf("id", "url", "fileName", "audioUrl", "audioFileName")) intent.putExtra(key, System.getProperty(key))
        start(intent).awaitStop(600)
        for (event in events()) println("${event.getStringExtra("status")} ${event.getIntExtra("progress", 0)} ${event.getStringExtra("uri") ?: ""}")
        events().last().getStringExtra("uri")?.let { println("saved in Downloads: ${saved(it).size} bytes") }
    }
}

/**
 * Start id 1 makes the first job's notification id 1.
 */
fun start(intent: Intent): ServiceController<DownloadService> =
    Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)

/**
 * Polls every 10 ms and throws IllegalStateException once the deadline passes; the default of 20 s
 * gives 20,000 ms.
 */
fun await(seconds: Long = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

fun ServiceController<DownloadService>.awaitStop(seconds: Long = 20) = apply { await(seconds) { shadowOf(get()).isStoppedBySelf } }

/**
 * Filters under the list's lock, since service coroutines may still be broadcasting.
 */
fun events(): List<Intent> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
    .let { synchronized(it) { it.filter { event -> event.action == DownloadService.ACTION_EVENT } } }

fun saved(uri: String): ByteArray =
    RuntimeEnvironment.getApplication().contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
