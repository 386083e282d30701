package com.pritezo.wearkit.base.utils.video

import android.content.Context
import android.graphics.Rect
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.pritezo.wearkit.base.FFmpegExecutor
import com.pritezo.wearkit.base.utils.UriUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/**
 * Crops frames out of a video with whichever FFmpeg library the app ships (see [FFmpegExecutor]):
 * crop [srcRect] (null: the whole frame), scale to [dstWidth] x [dstHeight], [fps] frames a second, JPEG quality from
 * [quality] (100 best).
 */
class FFmpegVideoCropHelper : VideoCropHelper {

    override fun cropFrames(
        context: Context,
        inputUri: Uri,
        outputPathPattern: String,
        srcRect: Rect?,
        dstWidth: Int,
        dstHeight: Int,
        offsetMillis: Long,
        durationMillis: Long,
        fps: Int,
        quality: Int,
    ): Completable = Completable.fromAction {
        val resolved = UriUtil.getFilePath(context, inputUri)
        val input = resolved?.path ?: throw IOException("No file behind $inputUri")
        val crop = srcRect?.let { "crop=${it.width()}:${it.height()}:${it.left}:${it.top}," }.orEmpty()
        val filter = "${crop}scale=$dstWidth:$dstHeight,fps=$fps"
        // FFmpeg's JPEG qscale runs 2 (best) to 31 (worst).
        val qscale = (31 - quality.coerceIn(0, 100) * 29 / 100).coerceIn(2, 31)
        val command = buildFFmpegCropCommand(input, outputPathPattern, filter, qscale, offsetMillis, durationMillis, hardwareDecoderFor(videoMime(input)))
        try {
            FFmpegExecutor.getExecutor().execute(command)
        } finally {
            if (resolved.copy) java.io.File(input).delete()
        }
    }.subscribeOn(Schedulers.io())

    private fun videoMime(path: String): String? = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
                .firstOrNull { it?.startsWith("video/") == true }
        } finally {
            extractor.release()
        }
    }.getOrNull()
}
