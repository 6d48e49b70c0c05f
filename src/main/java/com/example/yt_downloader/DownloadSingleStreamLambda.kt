/*
 * Streams one HTTP response body into a file, and runs as a suspend function that takes the
 * caller's coroutine scope so it can check for cancellation between buffer reads.
 */
package com.example.yt_downloader

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request

internal class DownloadSingleStreamLambda(
    private val url: String,
    private val service: DownloadService,
    private val dest: File,
    private val onProgress: (Int) -> Unit
): suspend (CoroutineScope) -> Unit {


    override suspend fun invoke(scope: CoroutineScope) {
        val req = Request.Builder().url(url).build()
        service.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
            val body = r.body ?: throw Exception("Empty body")
            val total = body.contentLength()
            FileOutputStream(dest).use { fos ->
                BufferedOutputStream(fos, service.BUF_SIZE).use { bos ->
                    body.byteStream().use { inp ->
                        val buf = ByteArray(service.BUF_SIZE)
                        var read: Int
                        var downloaded = 0L
                        while (inp.read(buf).also { read = it } != -1) {
                            // ensureActive throws once the scope is cancelled, which stops the
                            // copy partway through; the enclosing use blocks still close every
                            // stream.
                            scope.ensureActive()
                            bos.write(buf, 0, read)
                            // For example, 512000 of 2048000 bytes gives 512000 * 100 / 2048000 =
                            // 25; the product is computed as a Long before the division.
                            downloaded += read
                            // Progress is only reported when the server sends a length
                            if (total > 0) onProgress((downloaded * 100 / total).toInt())
                        }
                    }
                }
            }
        }
    }
}
