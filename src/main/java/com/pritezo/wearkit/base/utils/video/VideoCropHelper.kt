/*
 * Defines the frame-cropping contract: the companion hands out an FFmpeg-backed or
 * MediaCodec-backed implementation, and cropFrames returns a Completable that performs the crop
 * when subscribed.
 */
package com.pritezo.wearkit.base.utils.video

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import io.reactivex.rxjava3.core.Completable

interface VideoCropHelper {

    companion object {

        fun ffmpeg(): VideoCropHelper {
            return FFmpegVideoCropHelper()
        }

        fun mediaCodec(): VideoCropHelper {
            return MediaCodecVideoCropHelper()
        }

        /**
         * Each read builds a new MediaCodec helper instead of sharing one.
         */
        val instance: VideoCropHelper
            get() = MediaCodecVideoCropHelper()
    }

    fun cropFrames(context: Context, inputUri: Uri, outputPathPattern: String, srcRect: Rect?, dstWidth: Int, dstHeight: Int, offsetMillis: Long, durationMillis: Long, fps: Int, quality: Int = 90): Completable

}
