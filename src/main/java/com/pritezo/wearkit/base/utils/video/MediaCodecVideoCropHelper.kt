/*
 * Extracts still frames from a local video with MediaCodec, crops each one to a rectangle, scales
 * it to a fixed size and writes it as a JPEG file named through a format pattern. cropFrames
 * resolves the Uri to a readable file on the IO scheduler, then cropVideo opens a MediaExtractor
 * and a decoder with no surface, seeks to the offset and hands both to decodeFrames. decodeFrames
 * feeds samples in, pulls decoded frames out, keeps one frame per fps interval and passes each one
 * to saveImageFrame (Image path) or saveOutputBuffer (raw buffer path). Both paths turn YUV into a
 * Bitmap through an NV21 JPEG round trip, rotate it by the track rotation, crop it with CropParams
 * computed once up front and compress it to disk. Conversion errors lose a single frame, while an
 * IOException from a file write propagates and ends the Completable with an error.
 */
package com.pritezo.wearkit.base.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.pritezo.wearkit.base.utils.UriUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.startsWith
import timber.log.Timber

/**
 * 基于MediaCodec的视频裁剪实现
 * 使用解码器逐帧处理，支持YUV转换和裁剪功能
 */
class MediaCodecVideoCropHelper : VideoCropHelper {

    /**
     * Runs the whole crop as one Completable, and nothing happens until it is subscribed. The rect
     * is given in pixels of the rotated frame, offset and duration are in milliseconds, and
     * outputPathPattern must hold one integer format specifier that receives the frame number,
     * which starts at 1.
     */
    override fun cropFrames(
        context: Context,
        inputUri: Uri,
        outputPathPattern: String,
        rect: Rect?,
        dstWidth: Int,
        dstHeight: Int,
        offsetMillis: Long,
        durationMillis: Long,
        fps: Int,
        quality: Int,
    ): Completable {
        // The file lookup runs inside Single.create on the IO scheduler. The Completable from
        // cropVideo has no scheduler of its own, so flatMapCompletable subscribes to it on that
        // same IO thread.
        return Single.create<Pair<File, Boolean>> { emitter ->
            resolveVideoFile(context, inputUri, emitter)
        }
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { (videoFile, needDelete) ->
                cropVideo(
                    videoFile.absolutePath,
                    outputPathPattern,
                    rect,
                    dstWidth,
                    dstHeight,
                    offsetMillis,
                    durationMillis,
                    fps,
                    quality
                ).doFinally {
                    // doFinally runs after completion, error or disposal, so a file flagged for
                    // deletion is removed in every outcome. The result of delete is ignored.
                    if (needDelete) {
                        videoFile.delete()
                    }
                }
            }
    }

    /**
     * Turns the Uri into a readable File and emits it together with the copy flag from UriUtil's
     * result, which cropFrames treats as "delete when done". Every failure, including an exception
     * thrown by UriUtil, goes to tryOnError, which does nothing once the subscriber has disposed.
     */
    private fun resolveVideoFile(
        context: Context,
        inputUri: Uri,
        emitter: SingleEmitter<Pair<File, Boolean>>
    ) {
        try {
            val result = UriUtil.getFilePath(context, inputUri)
            val path = result?.path
            // A null result and an empty path are treated alike: the Single fails with
            // IllegalArgumentException.
            if (path.isNullOrEmpty()) {
                emitter.tryOnError(IllegalArgumentException("无法获取视频文件路径"))
                return
            }

            val file = File(path)
            // A missing or unreadable path fails here with IllegalArgumentException, before
            // MediaExtractor ever sees it.
            if (!file.exists() || !file.canRead()) {
                emitter.tryOnError(IllegalArgumentException("视频文件不存在或无法读取"))
                return
            }

            // 返回文件和是否需要删除的标志
            emitter.onSuccess(Pair(file, result.copy))
        } catch (exception: Exception) {
            emitter.tryOnError(exception)
        }
    }

    /**
     * Decodes the video at inputPath and writes the selected frames, all synchronously inside
     * Completable.create on the subscribing thread. Setup follows a fixed order: select the track,
     * read its format, configure the decoder, seek, then start. MediaCodec must be configured
     * before start, and the extractor seeks and reads only the tracks that are selected.
     */
    fun cropVideo(
        inputPath: String,
        outputPathPattern: String,
        srcRect: Rect?,
        dstWidth: Int,
        dstHeight: Int,
        offsetMillis: Long,
        durationMillis: Long,
        fps: Int,
        quality: Int,
    ): Completable {
        return Completable.create { emitter ->
            var extractor: MediaExtractor? = null
            // Both are nullable so the finally block can release whatever was created before a
            // failure.
            var decoder: MediaCodec? = null
            
            try {
                // 1. 初始化MediaExtractor
                extractor = MediaExtractor()
                extractor.setDataSource(inputPath)

                // 2. 找到视频轨道
                val videoTrackIndex = findVideoTrack(extractor)
                if (videoTrackIndex == -1) {
                    throw IllegalArgumentException("未找到视频轨道")
                }

                extractor.selectTrack(videoTrackIndex)
                val format = extractor.getTrackFormat(videoTrackIndex)
                
                // 3. 获取视频信息
                val videoInfo = parseVideoInfo(format)
                Timber.tag(LOG_TAG).d("视频信息: ${videoInfo.width}x${videoInfo.height}, 时长: ${videoInfo.durationUs}us 旋转:${videoInfo.rotation}")

                // 4. 配置MediaCodec解码器
                val mime = format.getString(MediaFormat.KEY_MIME) ?: MediaFormat.MIMETYPE_VIDEO_AVC
                // A format with no MIME type falls back to the AVC decoder.
                decoder = MediaCodec.createDecoderByType(mime)
                
                // No Surface is passed, so decoded frames stay in codec buffers, and decodeFrames
                // reads them back with getOutputImage or getOutputBuffer.
                decoder.configure(format, null, null, 0)
                
                // 5. 计算裁剪参数
                val cropParams = computeCropParams(srcRect, videoInfo, dstWidth, dstHeight)
                
                // 6. 设置开始时间
                val startTimeUs = offsetMillis * 1000
                // SEEK_TO_CLOSEST_SYNC can land on a key frame before the offset. Frames decoded
                // from there up to startTimeUs are dropped in decodeFrames because their
                // timestamps are below the first target time. Example: offsetMillis 1500 gives
                // startTimeUs 1,500,000, and durationMillis 2000 then gives an end of 3,500,000.
                extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

                decoder.start()

                // 7. 开始解码和处理
                decodeFrames(extractor, decoder, cropParams, startTimeUs, startTimeUs + durationMillis * 1000, 
                    fps, outputPathPattern, videoInfo, quality)

                // Reached when decodeFrames returns normally, either at end of stream or once the
                // target time passes the end time.
                emitter.onComplete()
                
            } catch (e: Exception) {
                // Any failure is logged and passed to the emitter. This includes an IOException
                // rethrown by the save helpers and the ArithmeticException raised when fps is 0.
                Timber.tag(LOG_TAG).e(e, "MediaCodec视频处理失败")
                emitter.tryOnError(e)
            } finally {
                // 8. 清理资源
                try {
                    // Cleanup runs after success or failure. Errors raised while stopping or
                    // releasing are only logged and never reach the subscriber.
                    decoder?.stop()
                    decoder?.release()
                    extractor?.release()
                } catch (e: Exception) {
                    Timber.tag(LOG_TAG).w(e, "释放资源失败")
                }
            }
        }
    }

    /**
     * 找到视频轨道
     */
    fun findVideoTrack(extractor: MediaExtractor): Int {
        // Returns the index of the first track whose MIME type starts with video/, or -1 when
        // there is none; cropVideo turns -1 into an IllegalArgumentException.
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) {
                return i
            }
        }
        return -1
    }

    /**
     * 解析视频信息
     */
    fun parseVideoInfo(format: MediaFormat): VideoInfo {
        // Width and height are read as stored, before rotation. Duration and rotation default to 0
        // when the format lacks them, so the frame is then treated as unrotated.
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
            format.getLong(MediaFormat.KEY_DURATION)
        } else {
            0L
        }
        val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            format.getInteger(MediaFormat.KEY_ROTATION)
        } else {
            0
        }
        return VideoInfo(width, height, durationUs, rotation)
    }

    /**
     * 计算裁剪参数
     */
    fun computeCropParams(
        srcRect: Rect?,
        videoInfo: VideoInfo,
        dstWidth: Int,
        dstHeight: Int
    ): CropParams {
        // Only rotations of exactly 90 and 270 swap the axes. All crop math therefore works in the
        // orientation the frames have after rotateAndCrop applies the rotation.
        val srcWidth = if (videoInfo.rotation == 90 || videoInfo.rotation == 270) videoInfo.height else videoInfo.width
        val srcHeight = if (videoInfo.rotation == 90 || videoInfo.rotation == 270) videoInfo.width else videoInfo.height

        // With no rect, the largest centred region with the output aspect ratio is used. Example:
        // a 1920x1080 track with rotation 90 gives srcWidth 1080 and srcHeight 1920. For a 400x400
        // output, the ratio 1.0 exceeds 0.5625, so the crop is 1080x1080 centred at y 960, which
        // is Rect(0, 420, 1080, 1500).
        val sourceRect = srcRect ?: run {
            val outputAspectRatio = dstWidth.toFloat() / dstHeight.toFloat()
            val srcAspectRatio = srcWidth.toFloat() / srcHeight.toFloat()

            // A wider output keeps the full source width and trims the height; otherwise it keeps
            // the full height and trims the width. The toInt truncation can make the crop one
            // pixel smaller than the exact ratio.
            val (cropWidth, cropHeight) = if (outputAspectRatio > srcAspectRatio) {
                srcWidth to (srcWidth / outputAspectRatio).toInt()
            } else {
                (srcHeight * outputAspectRatio).toInt() to srcHeight
            }

            // Keeps the crop within the source even if float rounding overshoots.
            val safeCropWidth = cropWidth.coerceAtMost(srcWidth)
            val safeCropHeight = cropHeight.coerceAtMost(srcHeight)

            val centerX = srcWidth / 2
            val centerY = srcHeight / 2
            val left = centerX - safeCropWidth / 2
            val top = centerY - safeCropHeight / 2

            Rect(left, top, left + safeCropWidth, top + safeCropHeight)
        }

        // 确保矩形在有效范围内
        val clampedRect = clampRect(sourceRect, srcWidth, srcHeight)

        // 计算缩放比例：从裁剪区域到目标尺寸
        val scaleX = dstWidth.toFloat() / clampedRect.width()
        // These ratios map crop pixels to output pixels; in the example above both are 400 / 1080,
        // about 0.37. The division is done in Float, so a clamped rect of zero width or height
        // yields Infinity or NaN rather than an exception.
        val scaleY = dstHeight.toFloat() / clampedRect.height()

        return CropParams(
            srcRect = clampedRect,
            scaleX = scaleX,
            scaleY = scaleY,
            dstWidth = dstWidth,
            dstHeight = dstHeight
        )
    }

    /**
     * 解码帧并处理
     */
    fun decodeFrames(
        extractor: MediaExtractor,
        decoder: MediaCodec,
        cropParams: CropParams,
        startTimeUs: Long,
        endTimeUs: Long,
        fps: Int,
        outputPathPattern: String,
        videoInfo: VideoInfo,
        quality: Int
    ) {
        // Reused for every dequeueOutputBuffer call; it holds the flags and timestamp of the
        // latest output buffer.
        val info = MediaCodec.BufferInfo()
        var frameIndex = 1
        var inputDone = false
        // One frame is kept per interval, so fps 10 gives 100,000 us. fps must be positive,
        // because 0 throws ArithmeticException here.
        val frameIntervalUs = 1_000_000L / fps
        // The first frame kept is the first decoded frame whose timestamp reaches startTimeUs.
        var nextFrameTimeUs = startTimeUs

        // The loop ends once the decoder emits end-of-stream on the output side, or once the
        // next wanted time reaches endTimeUs.
        while (nextFrameTimeUs < endTimeUs) {
            // 输入数据
            val inputBufferIndex = if (inputDone) -1 else decoder.dequeueInputBuffer(TIMEOUT_US)
            // A negative index means no input buffer came free within TIMEOUT_US, or input has
            // ended; in that case this pass only drains output.
            if (inputBufferIndex >= 0) {
                val inputBuffer = decoder.getInputBuffer(inputBufferIndex)
                inputBuffer?.let { buffer ->
                    buffer.clear()
                    val sampleSize = extractor.readSampleData(buffer, 0)
                    val sampleTime = extractor.sampleTime
                    // A negative size means the extractor has no more samples. Samples later than
                    // endTimeUs are not queued either. In both cases an empty buffer flagged
                    // END_OF_STREAM is queued once, and inputDone stops any further input.
                    if (sampleSize >= 0 && sampleTime <= endTimeUs) {
                        decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTime, 0)
                        // The extractor advances only after a successful queue, so each sample
                        // goes to the decoder once.
                        extractor.advance()
                    } else {
                        decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    }
                }
            }

            // 输出数据
            val outputBufferIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                // A format change is only logged. The save paths take their sizes from the Image
                // or from the track's VideoInfo, not from the new output format.
                outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val newFormat = decoder.getOutputFormat()
                    Timber.tag(LOG_TAG).d("输出格式已改变: $newFormat")
                }
                // When no output is ready, the thread sleeps 10 ms on top of the dequeue timeout
                // before feeding input again.
                outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // 稍后再试
                    Thread.sleep(10)
                }
                outputBufferIndex >= 0 -> {
                    try {
                        // Frames earlier than the current target are released without being saved.
                        // Example: fps 10 on 30 fps input starting at 0 saves timestamps 0,
                        // 100,000 and 200,000 and skips those in between. If a frame lands at
                        // 133,333 while the target is 100,000, that frame is saved and the next
                        // target is 200,000, not 233,333, because the target grows from its own
                        // value rather than from the frame time.
                        if (info.presentationTimeUs >= nextFrameTimeUs) {
                            // 尝试获取Image对象
                            val image = decoder.getOutputImage(outputBufferIndex)
                            if (image != null) {
                                try {
                                    saveImageFrame(image, cropParams, videoInfo, frameIndex, outputPathPattern, quality)
                                } finally {
                                    image.close()
                                }
                            } else {
                                // 如果Image为null，尝试使用ByteBuffer
                                val outputBuffer = decoder.getOutputBuffer(outputBufferIndex)
                                // A null output buffer saves nothing, but frameIndex and the
                                // target still advance below.
                                if (outputBuffer != null) {
                                    saveOutputBuffer(outputBuffer, info, cropParams, videoInfo, frameIndex, outputPathPattern, quality)
                                }
                            }
                            
                            // The save helpers catch and log conversion errors, so the index and
                            // target time still advance after a failed frame; a failed file write
                            // ends the crop with an error. Numbering starts at 1.
                            frameIndex++
                            nextFrameTimeUs += frameIntervalUs
                        }
                    } finally {
                        // 释放输出缓冲区（必须在访问buffer之后）
                        decoder.releaseOutputBuffer(outputBufferIndex, false)
                    }

                    // The end-of-stream flag is checked after the buffer is handled, so if the
                    // last buffer carries a frame, that frame is still saved before the loop
                    // stops.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }
                }
            }
        }
    }

    /**
     * 保存帧
     */
    fun saveOutputBuffer(
        outputBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
        cropParams: CropParams,
        videoInfo: VideoInfo,
        frameIndex: Int,
        outputPathPattern: String,
        quality: Int
    ) {
        // Copies exactly the valid bytes, from offset up to offset + size, out of the codec buffer
        // into a new array. These bytes are then treated as YUV with the track's width and height.
        try {
            // 将ByteBuffer转换为字节数组
            val size = bufferInfo.size
            // A buffer with no payload is skipped with a warning and no file is written. The
            // caller still advances frameIndex, which leaves a gap in the file numbering.
            if (size <= 0) {
                Timber.tag(LOG_TAG).w("跳过空帧: $frameIndex")
                return
            }

            val yuvData = ByteArray(size)
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.limit(bufferInfo.offset + size)
            outputBuffer.get(yuvData)
            // clear restores position and limit to the whole buffer, after the copy had changed
            // them, before the caller releases it to the codec.
            outputBuffer.clear()
            
            // 处理YUV数据
            saveYuvFrame(yuvData, cropParams, videoInfo, frameIndex, outputPathPattern, quality)
            
        } catch (e: IOException) {
            // IOException comes from compressToFile and is rethrown so the crop fails; any other
            // exception loses only this frame.
            throw e
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "处理帧失败: $frameIndex, 错误: ${e.message}")
        }
    }

    /**
     * 保存Image帧
     */
    fun saveImageFrame(
        image: Image,
        cropParams: CropParams,
        videoInfo: VideoInfo,
        frameIndex: Int,
        outputPathPattern: String,
        quality: Int
    ) {
        // Declared outside the try so the finally block can recycle whatever was created before a
        // failure.
        var bitmap: Bitmap? = null
        var croppedBitmap: Bitmap? = null
        try {
            // 1. 将Image的YUV数据转换为Bitmap
            bitmap = imageToBitmap(image)
                ?: throw IllegalStateException("Image转Bitmap失败")
            
            // 2. 使用媒体的原始旋转角度进行旋转
            croppedBitmap = rotateAndCrop(bitmap, cropParams, videoInfo)
            
            // 3. 保存到文件
            val outputPath = String.format(outputPathPattern, frameIndex)
            // String.format fills the pattern with the frame number: a pattern ending in
            // frame_%03d.jpg with frameIndex 7 gives frame_007.jpg. A format exception from a bad
            // pattern is caught below and only logged.
            val outputFile = File(outputPath)
            compressToFile(croppedBitmap, outputFile, quality)

            Timber.tag(LOG_TAG).d("保存帧 $frameIndex 到 ${outputFile.absolutePath}")
        } catch (e: IOException) {
            // Rethrown so that a failed write reaches the emitter in cropVideo.
            throw e
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "处理Image帧失败: $frameIndex, 错误: ${e.message}")
        } finally {
            // 确保所有Bitmap都被释放，防止内存泄漏
            bitmap?.recycle()
            // The result can be the same object as bitmap, for example when no rotation, crop or
            // scaling changed it. The inequality check stops that object from being recycled
            // twice.
            if (croppedBitmap != null && croppedBitmap != bitmap) {
                croppedBitmap.recycle()
            }
        }
    }

    /**
     * 将Image的YUV数据转换为Bitmap
     * 支持多种YUV格式：YUV_420_888, NV21, NV12等
     */
    fun imageToBitmap(image: Image): Bitmap? {
        // Repacks the three YUV planes into one NV21 array, encodes that as a quality 100 JPEG and
        // decodes it back into a Bitmap. It returns null when there are fewer than three planes,
        // when the decode gives null, or on any exception.
        return try {
            val planes = image.planes
            val width = image.width
            val height = image.height
            
            if (planes.size < 3) {
                Timber.tag(LOG_TAG).e("Image planes数量不足: ${planes.size}")
                return null
            }
            
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]
            
            // Y平面
            val yBuffer = yPlane.buffer
            val yRowStride = yPlane.rowStride
            val yPixelStride = yPlane.pixelStride
            
            // U/V平面
            val yPlaneSize = width * height
            // Chroma is taken at half width and half height, truncated for odd sizes. For
            // 1920x1080, the Y part is 2,073,600 bytes and each chroma plane is 518,400 bytes, so
            // the NV21 array holds 3,110,400 bytes.
            val uvPlaneSize = (width / 2) * (height / 2)
            
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer
            val uRowStride = uPlane.rowStride
            val uPixelStride = uPlane.pixelStride
            val vRowStride = vPlane.rowStride
            val vPixelStride = vPlane.pixelStride
            
            // 创建NV21格式的YUV数据（YUV_420_888 planar转semi-planar）
            val nv21Data = ByteArray(yPlaneSize + uvPlaneSize * 2)
            // Marks where the interleaved V/U bytes begin, directly after the Y bytes.
            var uvOffset = yPlaneSize
            
            // 复制Y平面数据
            copyPlaneWithStride(yBuffer, nv21Data, 0, width, height, yRowStride, yPixelStride)
            
            // 复制U/V平面数据并转换为interleaved格式（NV21: VU交错）
            when {
                // V和U的pixelStride都是1（planar格式）
                uPixelStride == 1 && vPixelStride == 1 -> {
                    // When both planes have pixel stride 1, U and V are separate packed rows, and
                    // copyUvPlanes interleaves them with V first.
                    copyUvPlanes(uBuffer, vBuffer, nv21Data, uvOffset, 
                                width / 2, height / 2, uRowStride, vRowStride)
                }
                // V和U交错存储（pixelStride=2）
                uPixelStride == 2 -> {
                    // When U has pixel stride 2, only uBuffer is read, and each V is taken from
                    // the byte that follows its U.
                    copyUvInterleaved(uBuffer, nv21Data, uvOffset, 
                                     width / 2, height / 2, uRowStride)
                }
                // U和V独立存储，但pixelStride > 1
                else -> {
                    // Any other mix of strides is read sample by sample, using each plane's own
                    // row stride and pixel stride.
                    copyPlanesWithPixelStride(uBuffer, vBuffer, nv21Data, uvOffset,
                                             width / 2, height / 2, 
                                             uRowStride, uPixelStride, vRowStride, vPixelStride)
                }
            }
            
            // 转换为Bitmap（NV21格式）
            val yuvImage = YuvImage(nv21Data, ImageFormat.NV21, width, height, null)
            // The JPEG round trip is how the NV21 bytes become a Bitmap. The quality chosen by the
            // caller is applied only later, in compressToFile.
            val baos = ByteArrayOutputStream()
            // 使用最高质量的JPEG压缩
            yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, baos)

            val jpegData = baos.toByteArray()
            
            val bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
            // A null decode is only logged. The null is returned, and saveImageFrame turns it into
            // an IllegalStateException that it logs.
            if (bitmap == null) {
                Timber.tag(LOG_TAG).e("BitmapFactory.decodeByteArray 返回 null")
            }
            bitmap
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "Image转Bitmap失败: ${e.message}")
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 复制带stride的平面数据
     */
    fun copyPlaneWithStride(
        source: ByteBuffer,
        dest: ByteArray,
        destOffset: Int,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int
    ) {
        // rewind only resets the position. All reads use absolute indices: each row starts at row
        // * rowStride, and each sample sits at col * pixelStride within its row.
        source.rewind()
        var dstIndex = destOffset
        for (row in 0 until height) {
            val rowOffset = row * rowStride
            for (col in 0 until width) {
                val srcIndex = rowOffset + col * pixelStride
                // An index at or past the limit is skipped without advancing dstIndex, so no read
                // goes beyond the buffer.
                if (srcIndex < source.limit()) {
                    dest[dstIndex++] = source.get(srcIndex)
                }
            }
        }
    }
    
    /**
     * 复制U/V独立存储的平面数据并交错为NV21格式
     */
    fun copyUvPlanes(
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        dest: ByteArray,
        destOffset: Int,
        width: Int,
        height: Int,
        uRowStride: Int,
        vRowStride: Int
    ) {
        // The U and V rows are walked with their own row strides. Each chroma sample writes V and
        // then U, which is the NV21 order.
        uBuffer.rewind()
        vBuffer.rewind()
        var dstIndex = destOffset
        
        for (row in 0 until height) {
            val uRowOffset = row * uRowStride
            val vRowOffset = row * vRowStride
            
            for (col in 0 until width) {
                // NV21格式：VU交错
                val vIndex = vRowOffset + col
                if (vIndex < vBuffer.limit()) {
                    dest[dstIndex++] = vBuffer.get(vIndex)
                }
                
                val uIndex = uRowOffset + col
                if (uIndex < uBuffer.limit()) {
                    dest[dstIndex++] = uBuffer.get(uIndex)
                }
            }
        }
    }
    
    /**
     * 复制U/V平面，处理不同的pixelStride
     */
    fun copyPlanesWithPixelStride(
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        dest: ByteArray,
        destOffset: Int,
        width: Int,
        height: Int,
        uRowStride: Int,
        uPixelStride: Int,
        vRowStride: Int,
        vPixelStride: Int
    ) {
        uBuffer.rewind()
        vBuffer.rewind()
        var dstIndex = destOffset
        
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Example: with pixel stride 2 and row stride 1920, the sample at row 3, column 5
                // is read from index 3 * 1920 + 5 * 2 = 5770.
                val uIndex = row * uRowStride + col * uPixelStride
                val vIndex = row * vRowStride + col * vPixelStride
                
                // NV21格式：VU交错
                if (vIndex < vBuffer.limit()) {
                    dest[dstIndex++] = vBuffer.get(vIndex)
                }
                if (uIndex < uBuffer.limit()) {
                    dest[dstIndex++] = uBuffer.get(uIndex)
                }
            }
        }
    }
    
    /**
     * 复制U/V交错存储的数据到NV21格式
     */
    fun copyUvInterleaved(
        uvBuffer: ByteBuffer,
        dest: ByteArray,
        destOffset: Int,
        width: Int,
        height: Int,
        rowStride: Int
    ) {
        uvBuffer.rewind()
        var dstIndex = destOffset
        
        for (row in 0 until height) {
            val rowOffset = row * rowStride
            for (col in 0 until width) {
                // Each chroma position covers two bytes starting at rowOffset + col * 2. The pair
                // is copied only when both bytes lie inside the limit, and the second byte is
                // written first as V.
                val srcIndex = rowOffset + col * 2
                if (srcIndex + 1 < uvBuffer.limit()) {
                    // NV21格式：VU交错
                    dest[dstIndex++] = uvBuffer.get(srcIndex + 1)  // V
                    dest[dstIndex++] = uvBuffer.get(srcIndex)      // U
                }
            }
        }
    }
    
    /**
     * 计算旋转后的宽度
     */
    fun getRotatedWidth(videoInfo: VideoInfo): Int {
        // Uses the same axis swap as computeCropParams, so the result matches the space in which
        // the crop rect was computed.
        return if (videoInfo.rotation == 90 || videoInfo.rotation == 270) {
            videoInfo.height
        } else {
            videoInfo.width
        }
    }
    
    /**
     * 计算旋转后的高度
     */
    fun getRotatedHeight(videoInfo: VideoInfo): Int {
        // Counterpart of getRotatedWidth with the axes reversed.
        return if (videoInfo.rotation == 90 || videoInfo.rotation == 270) {
            videoInfo.width
        } else {
            videoInfo.height
        }
    }

    /**
     * 保存YUV数据帧
     */
    fun saveYuvFrame(
        yuvData: ByteArray,
        cropParams: CropParams,
        videoInfo: VideoInfo,
        frameIndex: Int,
        outputPathPattern: String,
        quality: Int
    ) {
        // Works like saveImageFrame for the raw buffer path. The bytes are decoded with the
        // track's own width and height, because a ByteBuffer carries no dimensions.
        var bitmap: Bitmap? = null
        var croppedBitmap: Bitmap? = null
        try {
            // 1. 将YUV数据转换为Bitmap
            bitmap = decodeYuvToBitmap(yuvData, videoInfo.width, videoInfo.height)
                ?: throw IllegalStateException("YUV转Bitmap失败")

            // 2. 使用媒体的原始旋转角度进行旋转
            croppedBitmap = rotateAndCrop(bitmap, cropParams, videoInfo)

            // 3. 保存到文件
            val outputPath = String.format(outputPathPattern, frameIndex)
            val outputFile = File(outputPath)
            compressToFile(croppedBitmap, outputFile, quality)

            Timber.tag(LOG_TAG).d("保存帧 $frameIndex 到 ${outputFile.absolutePath}")

        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "处理YUV帧失败: $frameIndex, 错误: ${e.message}")
        } finally {
            // 确保所有Bitmap都被释放，防止内存泄漏
            bitmap?.recycle()
            if (croppedBitmap != null && croppedBitmap != bitmap) {
                croppedBitmap.recycle()
            }
        }
    }

    /**
     * 将YUV数据解码为Bitmap
     */
    fun decodeYuvToBitmap(yuvData: ByteArray, width: Int, height: Int): Bitmap? {
        // Tries three conversions in turn. The first treats the bytes as NV21. The second,
        // nv21ToBitmap, reads them as a U plane followed by a V plane and re-interleaves them. The
        // third converts each pixel in yuv420ToBitmap. Only an exception moves on to the next
        // step; a null from BitmapFactory is returned as it is.
        return try {
            // 尝试直接使用YuvImage（支持NV21格式）
            val yuvImage = YuvImage(yuvData, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            // 使用高质量JPEG压缩
            yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, out)
            val jpegData = out.toByteArray()
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).d("NV21格式转换失败，尝试转换为NV21: ${e.message}")
            // 如果失败，尝试转换为NV21
            try {
                nv21ToBitmap(yuvData, width, height)
            } catch (e2: Exception) {
                Timber.tag(LOG_TAG).w(e2, "YUV转Bitmap失败，尝试备用方法")
                try {
                    yuv420ToBitmap(yuvData, width, height)
                } catch (e3: Exception) {
                    Timber.tag(LOG_TAG).e(e3, "备用YUV转换也失败")
                    null
                }
            }
        }
    }

    /**
     * YUV420转Bitmap的备用方法
     */
    fun yuv420ToBitmap(yuvData: ByteArray, width: Int, height: Int): Bitmap {
        // Builds ARGB_8888 pixels with the BT.601 limited-range formula. U is read from the
        // quarter-size block that follows Y, and V from the block after that.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(width * height)

        val ySize = width * height
        var yIndex = 0
        
        for (j in 0 until height) {
            // Two rows share one chroma row through j / 2. Example for width 4 and height 2: ySize
            // is 8, so rows 0 and 1 both read U from indices 8 and 9 and V from indices 10 and 11.
            val uvRowStart = ySize + (j / 2) * (width / 2)
            var uIndex = uvRowStart
            var vIndex = ySize + ySize / 4 + (j / 2) * (width / 2)
            
            for (i in 0 until width) {
                val y = (yuvData[yIndex].toInt() and 0xFF) - 16
                val u = (yuvData[uIndex].toInt() and 0xFF) - 128
                val v = (yuvData[vIndex].toInt() and 0xFF) - 128

                val r = (1.164f * y + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (1.164f * y - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (1.164f * y + 2.018f * u).toInt().coerceIn(0, 255)

                // Alpha is fixed at 0xFF, and red, green and blue are packed into the low 24 bits.
                pixels[yIndex] = 0xFF shl 24 or (r shl 16) or (g shl 8) or b

                // U and V advance after each odd column, so columns 0 and 1 share a chroma sample,
                // and so do columns 2 and 3.
                if (i % 2 == 1) {
                    uIndex++
                    vIndex++
                }
                yIndex++
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * 将YUV420 planar数据转换为NV21后解码为Bitmap
     * NV21: Y平面 + VU交错平面
     */
    fun nv21ToBitmap(yuvData: ByteArray, width: Int, height: Int): Bitmap? {
        // Any exception is logged and yields null. This includes an index out of range when
        // yuvData holds fewer than width * height * 3 / 2 bytes.
        return try {
            val ySize = width * height
            // YUV420 planar转换为NV21（semi-planar）
            val nv21Size = ySize + (ySize / 2)
            val nv21Data = ByteArray(nv21Size)
            
            // 复制Y平面
            System.arraycopy(yuvData, 0, nv21Data, 0, ySize)
            
            // 将planar UV转换为interleaved (NV21格式: V和U交错)
            val uStart = ySize
            // Example for 4x2: ySize is 8, nv21Size is 12, U sits at 8 and 9, and V at 10 and 11.
            // The output is Y0 to Y7, then V10, U8, V11, U9.
            val vStart = ySize + (ySize / 4)
            val uvSize = ySize / 4
            var nv21Index = ySize
            
            for (i in 0 until uvSize) {
                nv21Data[nv21Index++] = yuvData[vStart + i]  // V
                nv21Data[nv21Index++] = yuvData[uStart + i]  // U
            }
            
            // 使用NV21直接处理
            val yuvImage = YuvImage(nv21Data, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, out)
            val jpegData = out.toByteArray()
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e(e, "YUV420转NV21失败")
            null
        }
    }

    /**
     * 旋转和裁剪
     * 处理MediaCodec解码后的frame，直接应用裁剪和旋转
     */
    fun rotateAndCrop(
        bitmap: Bitmap,
        cropParams: CropParams,
        videoInfo: VideoInfo
    ): Bitmap {
        // 步骤1: 使用媒体的原始旋转角度进行解码帧旋转
        val rotatedBitmap = if (videoInfo.rotation % 360 != 0) {
            // Any rotation that is not a multiple of 360 is applied through the matrix, and
            // createBitmap moves the result back into view. For example, 90 degrees turns a
            // 1920x1080 frame into 1080x1920. Filtering is on.
            val matrix = Matrix().apply {
                postRotate(videoInfo.rotation.toFloat())
            }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            bitmap
        }

        // 步骤2: 裁剪和缩放
        return cropAndScale(rotatedBitmap, cropParams, videoInfo).also {
            // The rotated copy belongs to this method and is recycled once cropAndScale is done,
            // unless it is the bitmap returned. The input bitmap stays with the caller.
            val needRecycleOriginal = rotatedBitmap != bitmap
            if (needRecycleOriginal && rotatedBitmap != it) {
                rotatedBitmap.recycle()
            }
        }
    }

    /**
     * 裁剪和缩放
     * 在旋转后的bitmap上执行裁剪和缩放操作
     */
    fun cropAndScale(
        bitmap: Bitmap,
        cropParams: CropParams,
        videoInfo: VideoInfo
    ): Bitmap {
        // 使用旋转后的尺寸
        val rotatedWidth = bitmap.width
        val rotatedHeight = bitmap.height

        // 使用旋转后的尺寸计算缩放比例
        val originalWidth = getRotatedWidth(videoInfo)
        val originalHeight = getRotatedHeight(videoInfo)
        // These ratios map the crop rect from the rotated video size onto the real bitmap size.
        // Example: a 540x960 bitmap for a rotated 1080x1920 track gives 0.5, turning Rect(0, 420,
        // 1080, 1500) into a 540x540 crop at left 0, top 210.
        val widthScale = rotatedWidth.toFloat() / originalWidth
        val heightScale = rotatedHeight.toFloat() / originalHeight

        // 计算裁剪区域（在旋转后的bitmap上）
        var cropLeft = (cropParams.srcRect.left * widthScale).toInt()
        var cropTop = (cropParams.srcRect.top * heightScale).toInt()
        var cropWidth = (cropParams.srcRect.width() * widthScale).toInt()
        var cropHeight = (cropParams.srcRect.height() * heightScale).toInt()

        // 确保裁剪区域在有效范围内
        cropLeft = cropLeft.coerceIn(0, rotatedWidth - 1)
        cropTop = cropTop.coerceIn(0, rotatedHeight - 1)
        cropWidth = cropWidth.coerceAtMost(rotatedWidth - cropLeft)
        cropHeight = cropHeight.coerceAtMost(rotatedHeight - cropTop)

        // check is inline, so the return inside its message lambda leaves cropAndScale. An empty
        // crop area therefore falls back to scaling the whole bitmap instead of throwing.
        check(cropWidth > 0 && cropHeight > 0) {
            Timber.tag(LOG_TAG)
                .w("裁剪区域无效，使用整个bitmap: ${rotatedWidth}x${rotatedHeight}")
            return Bitmap.createScaledBitmap(
                bitmap, cropParams.dstWidth, cropParams.dstHeight, true
            )
        }

        Timber.tag(LOG_TAG).d("裁剪区域: ($cropLeft, $cropTop, ${cropLeft + cropWidth}, ${cropTop + cropHeight}) from ${rotatedWidth}x${rotatedHeight}")

        // 3. 裁剪
        val croppedBitmap = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight)

        // 4. 缩放到目标尺寸
        val scaledBitmap = Bitmap.createScaledBitmap(
            croppedBitmap,
            cropParams.dstWidth,
            cropParams.dstHeight,
            true
        )
        // 尺寸相同时createScaledBitmap可能直接返回croppedBitmap，此时不能回收
        val needRecycleCropped = croppedBitmap != bitmap
        // croppedBitmap can be the input itself when the crop covers all of it. The input is
        // handled by rotateAndCrop, so it is left alone here.
        if (needRecycleCropped && croppedBitmap != scaledBitmap) {
            croppedBitmap.recycle()
        }
        return scaledBitmap
    }

    /**
     * 保存到文件
     */
    fun compressToFile(
        bitmap: Bitmap,
        file: File,
        quality: Int,
    ) {
        // use closes the stream even when compress fails. A false return from compress becomes an
        // IOException, the one error type the save helpers rethrow. Quality is clamped to 1..100,
        // so 0 becomes 1 and 150 becomes 100.
        FileOutputStream(file).use { fos ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), fos)) {
                throw IOException("写入帧失败: ${file.absolutePath}")
            }
        }
    }

    /**
     * 视频信息数据类
     */
    data class VideoInfo(
        val width: Int,
        val height: Int,
        val durationUs: Long,
        val rotation: Int
    )

    /**
     * 裁剪参数数据类
     */
    data class CropParams(
        val srcRect: Rect,
        val scaleX: Float,
        val scaleY: Float,
        val dstWidth: Int,
        val dstHeight: Int
    )


    /**
     * 确保矩形在有效范围内
     */
    private fun clampRect(rect: Rect, width: Int, height: Int): Rect {
        /**
         * Works on a copy, so the caller's Rect is left unchanged. Each axis is handled alone: a
         * rect larger than the bound spans it fully, and otherwise it is shifted back inside while
         * keeping its size. Example with width 1000: left -50, right 150 becomes 0 to 200, and
         * left 900, right 1100 becomes 800 to 1000.
         */
        val clamped = Rect(rect)
        var rectWidth = clamped.width()
        var rectHeight = clamped.height()

        if (rectWidth > width) {
            clamped.left = 0
            clamped.right = width
        } else {
            if (clamped.left < 0) {
                clamped.left = 0
                clamped.right = rectWidth
            }
            if (clamped.right > width) {
                clamped.right = width
                clamped.left = width - rectWidth
                if (clamped.left < 0) {
                    clamped.left = 0
                    clamped.right = width
                }
            }
        }

        if (rectHeight > height) {
            clamped.top = 0
            clamped.bottom = height
        } else {
            if (clamped.top < 0) {
                clamped.top = 0
                clamped.bottom = rectHeight
            }
            if (clamped.bottom > height) {
                clamped.bottom = height
                clamped.top = height - rectHeight
                if (clamped.top < 0) {
                    clamped.top = 0
                    clamped.bottom = height
                }
            }
        }

        return clamped
    }

    /**
     * LOG_TAG tags every Timber line in this class. TIMEOUT_US limits each dequeueInputBuffer and
     * dequeueOutputBuffer wait in decodeFrames.
     */
    companion object {
        const val LOG_TAG = "MediaCodecVideoCrop"
        const val TIMEOUT_US = 10000L // 10ms
    }
}
