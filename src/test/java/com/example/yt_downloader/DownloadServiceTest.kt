/*
 * Drives DownloadService end to end against a MockWebServer whose responses are chosen by request
 * path, then checks the broadcast events, notifications, Downloads entries and leftover cache
 * files. Events for an id are split into downloading progress values and the final outcome pairs,
 * so each test can assert the progress range and the exact ending separately.
 */
package com.example.yt_downloader

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore.Downloads
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val routes = mutableMapOf<String, () -> MockResponse>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Each response is built per request, so a route can block, and a path with no route
            // throws from getValue.
            override fun dispatch(request: RecordedRequest) = routes.getValue(request.path!!)()
        }
    }

    @After
    fun shutdown() = server.shutdown()

    /**
     * Returns a factory so each request gets a fresh Buffer, since reading a Buffer consumes it.
     */
    private fun body(bytes: ByteArray) = { MockResponse().setBody(Buffer().write(bytes)) }

    /**
     * Video is served at /id and, only when an audio file name is given, audio at /id-audio.
     */
    private fun intent(id: String, fileName: String, audioFileName: String? = null) =
        Intent(app, DownloadService::class.java).putExtra("id", id).putExtra("url", server.url("/$id").toString())
            .putExtra("fileName", fileName).putExtra("audioFileName", audioFileName)
            .putExtra("audioUrl", audioFileName?.let { server.url("/$id-audio").toString() })

    /**
     * A missing progress extra reads as -1; the first list holds downloading events, the second
     * every other status.
     */
    private fun events(id: String) = events().filter { it.getStringExtra("id") == id }
        .map { it.getStringExtra("status") to it.getIntExtra("progress", -1) }.partition { it.first == "downloading" }

    private fun progress(id: String) = events(id).first.map { it.second }

    private fun assertEnds(id: String, vararg outcome: Pair<String, Int>) = assertEquals(outcome.toList(), events(id).second)

    /**
     * The service's temporary files in cacheDir are expected to start with the id and an
     * underscore.
     */
    private fun assertNothingLeft(id: String) = assertEquals(listOf<String>(), app.cacheDir.list()!!.filter { it.startsWith("${id}_") })

    private fun assertNoneSaved() = assertEquals(0, app.contentResolver.query(Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count })

    private fun notificationText(notifId: Int) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(notifId)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Registers a fake track so an extractor opened on that cacheDir path yields this format and
     * these bytes.
     */
    private fun track(fileName: String, format: MediaFormat, bytes: ByteArray) =
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("${app.cacheDir}/$fileName"), format, bytes)

    @Test
    fun singleFileIsSavedInDownloads() {
        val bytes = ByteArray(200_000) { it.toByte() }
        routes["/1"] = body(bytes)
        start(intent("1", "clip.mp4")).awaitStop()
        // Exactly one outcome event is expected, complete at 100.
        assertEnds("1", "complete" to 100)
        val uri = events().last().getStringExtra("uri")!!
        assertArrayEquals(bytes, saved(uri))
        app.contentResolver.query(Uri.parse(uri), arrayOf(Downloads.DISPLAY_NAME, Downloads.MIME_TYPE), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("clip.mp4" to "video/mp4", it.getString(0) to it.getString(1))
        }
        assertEquals(100, progress("1").last())
        assertNothingLeft("1")
    }

    @Test
    fun videoAndAudioAreMergedIntoOneMp4() {
        val video = ByteArray(300_000) { 1 }
        val audio = ByteArray(100_000) { 2 }
        routes["/2"] = body(video)
        // Served once the video is done, so that each stream's progress can be told apart.
        routes["/2-audio"] = { await { 85 in progress("2") }; body(audio)() }
        track("2_v.mp4", MediaFormat.createVideoFormat("video/avc", 320, 240), video)
        track("2_a.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio)
        start(intent("2", "movie.mp4", "sound.m4a")).awaitStop()
        val progress = progress("2")
        // 85 marks the end of the video phase, the point at which the audio route is released.
        val videoDone = progress.indexOf(85)
        // Video progress stays within 0 to 85 and audio progress within 85 to 92, leaving 92 for
        // merging.
        assertTrue(progress.take(videoDone).all { it in 0..85 } && progress.drop(videoDone).all { it in 85..92 })
        assertEquals(92, progress.last())
        assertEnds("2", "merging" to 92, "complete" to 100)
        assertArrayEquals(video + audio, saved(events().last().getStringExtra("uri")!!))
        assertNothingLeft("2")
    }

    @Test
    fun emptyAudioFailsBeforeMerging() {
        routes["/3"] = body(ByteArray(1000))
        routes["/3-audio"] = body(ByteArray(0))
        start(intent("3", "movie.mp4", "sound.m4a")).awaitStop()
        assertEnds("3", "failed" to 0)
        assertNoneSaved()
    }

    @Test
    fun httpErrorFailsTheJob() {
        routes["/4"] = { MockResponse().setResponseCode(404) }
        start(intent("4", "file.bin")).awaitStop()
        assertEnds("4", "failed" to 0)
        // Notification id 1 comes from the startId that start() passes.
        assertEquals("Download failed", notificationText(1))
        assertNoneSaved()
        assertNothingLeft("4")
    }

    @Test
    fun cancelledJobEndsQuietlyAndTheServiceStopsAfterTheLastJob() {
        // 1024 bytes every 100 ms splits the 100,000-byte body into about 98 chunks, near ten
        // seconds, so it is still running when cancelled.
        routes["/slow"] = { body(ByteArray(100_000))().throttleBody(1024, 100, TimeUnit.MILLISECONDS) }
        routes["/quick"] = body(ByteArray(10))
        val controller = start(intent("slow", "slow.bin"))
        val service = controller.get()
        service.onStartCommand(intent("quick", "quick.bin"), 0, 2)
        await { events("quick").second.isNotEmpty() }
        assertEnds("quick", "complete" to 100)
        // The slow job is still active, so finishing the quick one alone must not stop the
        // service.
        assertFalse(shadowOf(service).isStoppedBySelf)
        service.onStartCommand(Intent(DownloadService.ACTION_CANCEL).putExtra("id", "slow"), 0, 3)
        controller.awaitStop()
        // A cancelled job sends no outcome event at all.
        assertEnds("slow")
        // Cancelling removed notification 1, while the quick job's notification 2 stays.
        assertEquals(null to "Download complete", notificationText(1) to notificationText(2))
        assertTrue(service.activeJobs.isEmpty())
    }
}
