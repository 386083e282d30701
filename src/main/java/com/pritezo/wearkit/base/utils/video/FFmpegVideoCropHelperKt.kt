/*
 * Builds one FFmpeg argument string that seeks to an offset, optionally forces a MediaCodec
 * decoder chosen from the input MIME type, trims to a duration, drops audio, applies a video
 * filter and writes numbered output files starting at 1.
 */
package com.pritezo.wearkit.base.utils.video

import android.media.MediaFormat
import java.util.Locale

/**
 * Converts milliseconds to seconds with three decimals, and Locale.US keeps the dot separator
 * FFmpeg expects; 1500 becomes "1.500".
 */
internal fun formatSeconds(value: Long): String =
    String.format(Locale.US, "%.3f", value / 1000.0)

/**
 * 组装 FFmpeg 裁剪命令。
 */
internal fun buildFFmpegCropCommand(
    inputPath: String,
    outputPathPattern: String,
    videoFilter: String,
    qscale: Int,
    offsetMillis: Long,
    durationMillis: Long,
    hwDecoder: String?,
): String = buildString {
    // Because -ss comes before -i, FFmpeg applies it as an input seek.
    append("-ss ").append(formatSeconds(offsetMillis))
    if (hwDecoder != null) {
        append(" -c:v ").append(hwDecoder)
    }
    append(" -i \"").append(inputPath).append("\"")
    append(" -t ").append(formatSeconds(durationMillis))
    append(" -y -an")
    append(" -vf \"").append(videoFilter).append("\"")
    append(" -q:v ").append(qscale)
    append(" -start_number 1")
    append(" \"").append(outputPathPattern).append("\"")
}

internal fun hardwareDecoderFor(mime: String?): String? = when (mime) {
    MediaFormat.MIMETYPE_VIDEO_AVC -> "h264_mediacodec"
    MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc_mediacodec"
    else -> null
}
