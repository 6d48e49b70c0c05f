/*
 * Runs downloads requested by start intents as coroutine jobs and reports them through
 * notifications and broadcasts limited to this app. Each start shows a foreground notification
 * whose id is its startId, then launches EnqueueJobLambda on the IO dispatcher, with the job and
 * notification id stored under the intent's id. A start with the cancel action uses that same id
 * to cancel the job and remove its notification.
 */
package com.example.yt_downloader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.MediaStore.Downloads
import android.webkit.MimeTypeMap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class DownloadService : Service() {

    companion object {
        const val ACTION_CANCEL = "com.example.yt_downloader.CANCEL"
        const val ACTION_EVENT = "com.example.yt_downloader.EVENT"
        private const val CHANNEL_ID = "downloads"
    }

    val client = OkHttpClient()
    val BUF_SIZE = 64 * 1024
    /**
     * A second start with the same id overwrites the earlier job here, so a later cancel reaches
     * only the newer one.
     */
    val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * Maps each id to the startId used as its notification id.
     */
    val notifIds = ConcurrentHashMap<String, Int>()
    /**
     * The SupervisorJob keeps one failed download from cancelling the others in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + UncaughtExceptionLogger())
    private val notificationManager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        // Must exist before anything is posted on CHANNEL_ID.
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or missing id is ignored; START_NOT_STICKY means the system does not
        // restart the service after killing it.
        val id = intent?.getStringExtra("id") ?: return START_NOT_STICKY
        if (intent.action == ACTION_CANCEL) {
            // Both lookups are null-safe, so cancelling an unknown or finished id does nothing.
            activeJobs[id]?.cancel()
            notifIds[id]?.let { notificationManager.cancel(it) }
            return START_NOT_STICKY
        }
        val url = intent.getStringExtra("url") ?: return START_NOT_STICKY
        val fileName = intent.getStringExtra("fileName") ?: return START_NOT_STICKY
        // A new startId each start gives each job its own notification.
        notifIds[id] = startId
        // Promotes the service to the foreground before the job starts, with an empty progress bar
        // at 0.
        startForeground(startId, notification(fileName, "", android.R.drawable.stat_sys_download, 0))
        // Registered before it starts, so that its finally block always finds it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            EnqueueJobLambda(fileName, this@DownloadService, startId, id,
                intent.getStringExtra("audioUrl"), intent.getStringExtra("audioFileName"), url)()
        }
        activeJobs[id] = job
        job.start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        // Leaves the last outcome's notification on screen.
        stopForeground(STOP_FOREGROUND_DETACH)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    suspend fun downloadFile(url: String, dest: File, onProgress: (Int) -> Unit) =
        withContext(Dispatchers.IO, DownloadSingleStreamLambda(url, this, dest, onProgress))

    /**
     * A progress value adds a bar out of 100 and makes the notification ongoing; without one the
     * user can dismiss it.
     */
    private fun notification(title: String, text: String, icon: Int, progress: Int? = null): Notification =
        Notification.Builder(this, CHANNEL_ID).setSmallIcon(icon).setContentTitle(title).setContentText(text)
            .apply { if (progress != null) setProgress(100, progress, false).setOngoing(true) }.build()

    /**
     * The text defaults to the percent, so progress 42 reads 42%.
     */
    fun showProgress(notifId: Int, title: String, progress: Int, text: String = "$progress%") =
        notificationManager.notify(notifId, notification(title, text, android.R.drawable.stat_sys_download, progress))

    fun showComplete(notifId: Int, title: String) =
        notificationManager.notify(notifId, notification(title, "Download complete", android.R.drawable.stat_sys_download_done))

    fun showError(notifId: Int, title: String) =
        notificationManager.notify(notifId, notification(title, "Download failed", android.R.drawable.stat_notify_error))

    /**
     * setPackage keeps the broadcast inside this app; uri may be null for events that have no
     * saved file.
     */
    fun sendEvent(id: String, status: String, progress: Int, uri: String?) =
        sendBroadcast(Intent(ACTION_EVENT).setPackage(packageName).putExtra("id", id)
            .putExtra("status", status).putExtra("progress", progress).putExtra("uri", uri))

    /**
     * clip.MP4 gives mp4 and so video/mp4; a name with no dot is looked up whole, and any unknown
     * extension falls back to application/octet-stream.
     */
    fun mimeFor(fileName: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast(".").lowercase())
            ?: "application/octet-stream"

    fun saveToDownloads(file: File, fileName: String, mime: String): Uri {
        val values = ContentValues().apply {
            put(Downloads.DISPLAY_NAME, fileName)
            put(Downloads.MIME_TYPE, mime)
        }
        // Inserts a Downloads row with the name and MIME type; a null from insert or
        // openOutputStream throws through the !! operators.
        val uri = contentResolver.insert(Downloads.EXTERNAL_CONTENT_URI, values)!!
        contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        return uri
    }

    @Suppress("DEPRECATION")
    fun scanFile(uri: Uri) = sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
}
