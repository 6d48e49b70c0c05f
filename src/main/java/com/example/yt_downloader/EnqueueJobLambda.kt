/*
 * Runs one queued download from start to finish and reports its state through the service's
 * notification and event methods. When both an audio URL and an audio file name are given, the
 * video and the audio download in parallel to cache files, are checked to be non-empty, are merged
 * natively, and the result is saved to Downloads; otherwise a single temp file is downloaded and
 * saved. A failure logs, shows an error and sends a failed event, while a cancellation returns
 * quietly. DownloadStreamsLambda downloads video and audio in parallel inside a supplied scope.
 */
package com.example.yt_downloader

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class EnqueueJobLambda(
    private val fileName: String,
    private val service: DownloadService,
    private val notifId: Int,
    private val id: String,
    private val audioUrl: String?,
    private val audioFileName: String?,
    private val url: String,
) {

    /**
     * Keeps the notification and the event stream at the same percentage for this job.
     */
    private fun notifyDownloading(title: String, jobId: String, progress: Int) {
        service.showProgress(notifId, title, progress)
        service.sendEvent(jobId, "downloading", progress, null)
    }

    suspend operator fun invoke() {
        val title = fileName.substringBeforeLast(".")
        try {
            notifyDownloading(title, id, 0)
            val cacheDir = service.cacheDir

            if (audioUrl != null && audioFileName != null) {
                // ── Video + separate audio stream ──────────────────────────
                val videoFile = File(cacheDir, "${id}_v.mp4")
                // take(4) caps the extension at four characters, so "a.webm_x" yields "webm",
                // which then passes the letter-and-digit check.
                val rawExt    = audioFileName.substringAfterLast(".").take(4)
                // Fall back to m4a when the extension holds anything but letters and digits
                val audioExt  = if (rawExt.all { it.isLetterOrDigit() }) rawExt else "m4a"
                val audioFile = File(cacheDir, "${id}_a.$audioExt")

                // coroutineScope returns only after both children finish, and if one download
                // throws, it cancels the other before rethrowing.
                coroutineScope {
                    val videoJob = async {
                        // Video fills 0–85% of the bar and audio fills 85–92%; at 50% each, video
                        // shows 42 and audio shows 88, and merging then reports 92.
                        service.downloadFile(url, videoFile) { p -> notifyDownloading(title, id, (p * 0.85).toInt()) }
                    }
                    val audioJob = async {
                        service.downloadFile(audioUrl, audioFile) { p -> notifyDownloading(title, id, 85 + (p * 0.07).toInt()) }
                    }
                    videoJob.await()
                    audioJob.await()
                }

                if (!videoFile.exists() || videoFile.length() == 0L)
                    throw Exception("Video download produced an empty file — cannot merge")
                if (!audioFile.exists() || audioFile.length() == 0L)
                    throw Exception("Audio download produced an empty file — cannot merge")

                service.showProgress(notifId, title, 92, "Merging…")
                service.sendEvent(id, "merging", 92, null)
                val mergedFile = File(cacheDir, "${id}_merged.mp4")
                NativeMerger.merge(videoFile.absolutePath, audioFile.absolutePath, mergedFile.absolutePath)
                // The inputs are deleted only after merge returns; if merge throws, control goes
                // to the catch block instead.
                videoFile.delete(); audioFile.delete()

                // The merged cache file is removed once its copy is in Downloads, and the returned
                // URI is both scanned and sent with the complete event.
                val uri = service.saveToDownloads(mergedFile, fileName, "video/mp4")
                mergedFile.delete()
                service.scanFile(uri)
                service.showComplete(notifId, title)
                service.sendEvent(id, "complete", 100, uri.toString())

            } else {
                // ── Single file ─────────────────────────────────────────────
                val mime     = service.mimeFor(fileName)
                val ext      = fileName.substringAfterLast(".")
                val tempFile = File(cacheDir, "${id}_dl.$ext")
                service.downloadFile(url, tempFile) { p -> notifyDownloading(title, id, p) }
                val uri = service.saveToDownloads(tempFile, fileName, mime)
                tempFile.delete()
                service.scanFile(uri)
                service.showComplete(notifId, title)
                service.sendEvent(id, "complete", 100, uri.toString())
            }

        } catch (e: Exception) {
            // A cancelled job sends no failed event and shows no error notification, but the
            // finally block still runs.
            if (e is CancellationException) {
                return
            }
            Log.e("DownloadService", "Download failed for id=$id: ${e.message}", e)
            service.showError(notifId, fileName.substringBeforeLast("."))
            service.sendEvent(id, "failed", 0, null)
            // Clean up any partial temp files
            runCatching { File(service.cacheDir, "${id}_v.mp4").delete() }
            runCatching { File(service.cacheDir, "${id}_a.m4a").delete() }
            runCatching { File(service.cacheDir, "${id}_merged.mp4").delete() }
        } finally {
            // This runs after success, failure and cancellation alike, so the service stops itself
            // once its last active job has ended.
            service.activeJobs.remove(id)
            service.notifIds.remove(id)
            if (service.activeJobs.isEmpty()) service.stopSelf()
        }
    }
}

private class DownloadStreamsLambda(
    private val service: DownloadService,
    private val url: String,
    private val vFile: File,
    private val notifId: Int,
    private val displayName: String,
    private val id: String,
    private val audioUrl: String?,
    private val aFile: File
): suspend (CoroutineScope) -> Unit {


    /**
     * Both downloads start before either is awaited, so they run at the same time within the
     * caller's scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val videoDeferred = scope.async {
            service.downloadFile(url, vFile) { progress ->
                // Video progress is scaled to half of the overall percentage
                val overall = (progress * 0.5).toInt()
                service.showProgress(notifId, displayName, overall)
                service.sendEvent(id, "downloading", overall, null)
            }
        }

        val audioDeferred = scope.async {
            // Audio progress is discarded, so only the video's half of the scale is ever reported.
            service.downloadFile(audioUrl!!, aFile) { }
        }

        videoDeferred.await()
        audioDeferred.await()
    }
}
