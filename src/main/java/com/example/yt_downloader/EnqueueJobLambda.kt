package com.example.yt_downloader

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private class EnqueueJobLambda(
    private val service: DownloadService,
    private val url: String,
    private val vFile: File,
    private val notifId: Int,
    private val displayName: String,
    private val id: String,
    private val audioUrl: String?,
    private val aFile: File
): suspend (CoroutineScope) -> Unit {


    override suspend fun invoke(scope: CoroutineScope) {
        // Video and audio download concurrently in the given scope.
        val videoDeferred = scope.async {
            service.downloadFile(url, vFile, { progress ->
                // Video progress is scaled to half of the overall percentage
                val overall = (progress * 0.5).toInt()
                // Video at 80% shows 40% overall.
                service.showProgress(notifId, displayName, overall)
                service.sendEvent(id, "downloading", overall, null)
            })
        }

        val audioDeferred = scope.async {
            // audioUrl must be non-null here or this throws.
            service.downloadFile(audioUrl!!, aFile, { })
        }

        // A failure in either download surfaces at its await.
        videoDeferred.await()
        audioDeferred.await()
    }
}
