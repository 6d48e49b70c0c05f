/*
 * Copies samples from the first track of a video file and an audio file into one new MP4: both
 * tracks are added before the muxer starts, then every video sample is written before any audio
 * sample, and the extractors and muxer are released once all are copied.
 */
package com.example.yt_downloader

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import java.nio.ByteBuffer

/** Muxes the first track of each input into one MP4, without re-encoding. */
object NativeMerger {

    fun merge(videoPath: String, audioPath: String, outPath: String) {
        val muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val inputs = listOf(videoPath, audioPath).map { path ->
            val extractor = MediaExtractor().apply { setDataSource(path); selectTrack(0) }
            extractor to muxer.addTrack(extractor.getTrackFormat(0))
        }
        muxer.start()
        // 4 shl 20 is 4,194,304 bytes, reused for every sample.
        val buffer = ByteBuffer.allocate(4 shl 20)
        val info = MediaCodec.BufferInfo()
        for ((extractor, track) in inputs) {
            while (true) {
                // The sample is written at the buffer's position.
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of this input's samples.
                if (size < 0) break
                info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(track, buffer, info)
                extractor.advance()
            }
            extractor.release()
        }
        muxer.stop()
        muxer.release()
    }
}
