/*
 * Turns a camera frame with three YUV planes into a JPEG preview of a requested size. The planes
 * are first packed into one NV21 array (the full Y plane, then V/U byte pairs), compressed to JPEG
 * at quality 90 by YuvImage, and decoded back into a Bitmap. That Bitmap is rotated, and mirrored
 * for the front camera. It is then scaled to fill the target size and cropped around its center
 * before the final JPEG compression. Each step recycles the Bitmap it replaces, and toJpeg and
 * toBitmap log any exception and return null instead of throwing it.
 */
package com.pritezo.wearkit.apis.util.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.YuvImage
import com.pritezo.wearkit.apis.model.camera.WKImagePlane
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.max

internal object PreviewImageEncoder {

    const val TAG = "PreviewJpeg"

    /** Default output JPEG quality (0–100 scale). */
    const val JPEG_QUALITY = 80

    /**
     * The x of the point is used as the width and the y as the height.
     */
    fun toJpeg(image: WKImageProxy, previewSize: Point, quality: Int = JPEG_QUALITY): ByteArray? {
        return toJpeg(image, previewSize.x, previewSize.y, quality)
    }

    fun toJpeg(image: WKImageProxy, width: Int, height: Int, quality: Int = JPEG_QUALITY): ByteArray? {
        return try {
            val bitmap = toBitmap(image) ?: return null
            val scaled = scaleAndCrop(bitmap, width, height)
            val output = ByteArrayOutputStream()
            // A false result from compress also yields null; the scaled bitmap is recycled either
            // way.
            val compressed = scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
            scaled.recycle()
            if (compressed) output.toByteArray() else null
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "toJpeg failed")
            null
        }
    }

    fun toBitmap(image: WKImageProxy): Bitmap? {
        return try {
            nv21ToBitmap(image)?.let { rotate(it, image.rotationDegrees, image.isFrontCamera) }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "toBitmap failed")
            null
        }
    }

    /**
     * Returns null when there are fewer than three planes, a size is not positive, the Y pixel
     * stride is not 1, the U and V strides differ, or the chroma pixel stride is neither 1 nor 2.
     */
    fun toNv21(image: WKImageProxy): ByteArray? {
        val planes = image.planes
        if (planes.size < 3) return null
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return null
        val y = PlaneWrapper(width, height, planes[0])
        val u = PlaneWrapper(width / 2, height / 2, planes[1])
        val v = PlaneWrapper(width / 2, height / 2, planes[2])
        if (y.pixelStride != 1) {
            Timber.tag(TAG).w("unsupported Y pixelStride=%d", y.pixelStride)
            return null
        }
        if (u.pixelStride != v.pixelStride || u.rowStride != v.rowStride) {
            Timber.tag(TAG).w(
                "U/V stride mismatch: u(pixel=%d,row=%d) v(pixel=%d,row=%d)",
                u.pixelStride, u.rowStride, v.pixelStride, v.rowStride
            )
            return null
        }
        if (u.pixelStride != 1 && u.pixelStride != 2) {
            Timber.tag(TAG).w("unsupported chroma pixelStride=%d", u.pixelStride)
            return null
        }

        // Example: 640x480 gives 307200 Y bytes plus 153600 V/U bytes, 460800 in total. Chroma
        // planes use width/2 and height/2, so odd sizes round down.
        val nv21 = ByteArray(width * height * 3 / 2)
        copyPlane(y, nv21, 0)
        val cOffset = width * height
        if (u.pixelStride == 1) {
            packChromaNv21(u, v, nv21, cOffset)
        } else {
            copyInterleavedChroma(u, v, nv21, cOffset)
        }
        return nv21
    }

    class PlaneWrapper(val width: Int, val height: Int, plane: WKImagePlane) {
        /**
         * The duplicate has its own position and limit, and rewind makes reads start at 0 whatever
         * position the caller left.
         */
        val buffer: ByteBuffer = plane.buffer.duplicate().also { it.rewind() }
        val rowStride: Int = plane.rowStride
        val pixelStride: Int = plane.pixelStride
    }

    fun copyPlane(plane: PlaneWrapper, dst: ByteArray, offset: Int) {
        val cap = plane.buffer
        if (plane.rowStride == plane.width) {
            cap.position(0)
            val n = plane.width * plane.height
            // The count is clamped to the remaining bytes, so a short buffer copies fewer bytes
            // instead of throwing.
            cap.get(dst, offset, n.coerceAtMost(cap.remaining()))
            cap.rewind()
            return
        }
        var out = offset
        // Padded rows are copied one at a time, starting each at row*rowStride so the padding is
        // skipped.
        for (row in 0 until plane.height) {
            val start = row * plane.rowStride
            sliceBuffer(cap, start, plane.width).get(dst, out, plane.width)
            out += plane.width
        }
    }

    // Chroma with pixel stride 2: the V buffer already holds interleaved VU bytes,
    // the last U byte is taken from the U buffer.
    fun copyInterleavedChroma(u: PlaneWrapper, v: PlaneWrapper, dst: ByteArray, offset: Int) {
        // Example: u.width 320 and rowStride 768. Rows 0 to 238 copy 640 bytes each from V at 0,
        // 768 and so on. Row 239 copies 640 bytes from U starting at 239*768-1 = 183551.
        if (u.rowStride > u.width * 2) {
            var out = offset
            for (row in 0 until u.height - 1) {
                val start = row * u.rowStride
                sliceBuffer(v.buffer, start, u.width * 2).get(dst, out, u.width * 2)
                out += u.width * 2
            }
            sliceBuffer(u.buffer, (u.height - 1) * u.rowStride - 1, u.width * 2).get(dst, out, u.width * 2)
            return
        }

        // Unpadded case, for example 320x240 gives 153600 bytes. Up to length-1 bytes come from V,
        // clamped to what remains and to at least 0, and the final byte is set separately.
        val length = u.width * u.height * 2
        val cap = if (v.buffer.capacity() > v.rowStride * v.height - 1 && v.height * v.rowStride - 1 > 0) {
            sliceBuffer(v.buffer, 0, v.height * v.rowStride - 1)
        } else {
            v.buffer
        }
        cap.get(dst, offset, (length - 1).coerceAtMost(cap.remaining()).coerceAtLeast(0))
        // An absolute get leaves the position of the U buffer unchanged.
        dst[offset + length - 1] = u.buffer[u.buffer.capacity() - 1]
    }

    // Chroma with pixel stride 1: writes V and U alternately (NV21 order).
    fun packChromaNv21(u: PlaneWrapper, v: PlaneWrapper, dst: ByteArray, offset: Int) {
        var out = offset
        for (row in 0 until u.height) {
            for (col in 0 until u.width) {
                // Absolute indexing by rowStride and pixelStride skips the row padding.
                dst[out++] = v.buffer[row * v.rowStride + col * v.pixelStride]
                dst[out++] = u.buffer[row * u.rowStride + col * u.pixelStride]
            }
        }
    }

    /**
     * The start and end are clamped to the capacity, so the slice can be shorter than size or
     * empty. The caller's buffer keeps its position and limit.
     */
    fun sliceBuffer(buffer: ByteBuffer, start: Int, size: Int): ByteBuffer {
        val dup = buffer.duplicate()
        val begin = start.coerceIn(0, dup.capacity())
        val end = (begin + size).coerceAtMost(dup.capacity())
        dup.position(begin)
        dup.limit(end)
        return dup.slice()
    }

    /**
     * A null result from BitmapFactory passes through as null.
     */
    fun nv21ToBitmap(image: WKImageProxy): Bitmap? {
        val nv21 = toNv21(image) ?: return null
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 90, out)
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
    }

    /**
     * Example: a 640x480 source with a 240x240 target gives scale max(0.375, 0.5) = 0.5, so
     * 320x240, then left 40 and top 0. Targets below 1 become 1. The source is recycled whenever a
     * new bitmap replaces it, so callers must not reuse it.
     */
    fun scaleAndCrop(source: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val targetWidth = maxWidth.coerceAtLeast(1)
        val targetHeight = maxHeight.coerceAtLeast(1)
        if (source.width == targetWidth && source.height == targetHeight) return source
        val scale = max(
            targetWidth.toFloat() / source.width,
            targetHeight.toFloat() / source.height
        )
        // Raising to the target guards against float truncation leaving the bitmap one pixel
        // short, which createBitmap would reject when cropping.
        val scaledWidth = (source.width * scale).toInt().coerceAtLeast(targetWidth)
        val scaledHeight = (source.height * scale).toInt().coerceAtLeast(targetHeight)
        val scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
        if (scaled !== source) source.recycle()
        val left = ((scaled.width - targetWidth) / 2).coerceAtLeast(0)
        val top = ((scaled.height - targetHeight) / 2).coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(scaled, left, top, targetWidth, targetHeight)
        if (cropped !== scaled) scaled.recycle()
        return cropped
    }

    fun rotate(source: Bitmap, rotationDegrees: Int, isFrontCamera: Boolean): Bitmap {
        if (rotationDegrees == 0 && !isFrontCamera) return source
        val matrix = Matrix().apply {
            postRotate(rotationDegrees.toFloat())
            // postScale runs after the rotation, so the mirror flips the output's horizontal axis.
            if (isFrontCamera) postScale(-1f, 1f)
        }
        val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        if (rotated !== source) source.recycle()
        return rotated
    }
}
