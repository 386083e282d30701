package glass.relay.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import glass.relay.bridge.fitness.FitnessPicture
import glass.relay.bridge.fitness.ScanShot
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The camera for a Scan shot: a live preview plus still capture from the
 * front or back lens, with each still downscaled and rotated upright.
 */
class ScanCamera(private val context: Context) {

    /** The live viewfinder. */
    val preview = Preview.Builder().build()

    private val still = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        // 4:3 at a generous still size so the 1600px version has detail to
        // downscale from.
        .setResolutionSelector(
            ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(2048, 1536),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                    ),
                )
                .build(),
        )
        .build()

    private var provider: ProcessCameraProvider? = null
    // Shutter debounce: one capture in flight at a time; a shutter tap while
    // one is still in flight is ignored.
    private var taking = false

    private fun selector(lens: ScanShot.Lens): CameraSelector =
        if (lens == ScanShot.Lens.Front) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA

    /** Whether the device has a camera facing this lens; false if the
     *  provider isn't ready or the query fails. */
    fun has(lens: ScanShot.Lens): Boolean = runCatching {
        provider?.hasCamera(selector(lens)) == true
    }.getOrDefault(false)

    /** Acquire the camera provider; false means no usable camera at all. */
    suspend fun ready(): Boolean {
        if (provider == null) {
            // A failure leaves provider null, so a later ready() call tries again.
            provider = runCatching { ProcessCameraProvider.awaitInstance(context) }.getOrNull()
        }
        return provider != null
    }

    /** Bind preview (+ capture) for one lens while [owner] is alive. */
    fun open(owner: LifecycleOwner, lens: ScanShot.Lens): Boolean {
        val p = provider ?: return false
        if (!has(lens)) return false
        return runCatching {
            // Drops any earlier lens binding before binding the requested one.
            p.unbindAll()
            p.bindToLifecycle(owner, selector(lens), preview, still)
            true
        }.getOrDefault(false)
    }

    fun close() {
        runCatching { provider?.unbindAll() }
    }

    /**
     * Freeze one frame: a JPEG, downscaled in memory and rotated upright to
     * the 1600px version. The pixels are re-encoded from the decoded bitmap,
     * so the original EXIF metadata is not carried over.
     */
    suspend fun capture(): Pair<Prepared, Bitmap>? {
        // Returns null while a shot is in flight or before ready() has succeeded.
        if (taking || provider == null) return null
        taking = true
        try {
            // Match the frozen frame's orientation to the current display
            // rotation rather than whatever the sensor defaults to.
            runCatching {
                val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                    ?.getDisplay(Display.DEFAULT_DISPLAY)
                // If the display can't be read, the previous target rotation stays.
                if (display != null) still.targetRotation = display.rotation
            }
            val captured = suspendCancellableCoroutine<Pair<ByteArray, Int>?> { cont ->
                still.takePicture(
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageCapturedCallback() {
                        override fun onCaptureSuccess(image: ImageProxy) {
                            val result = runCatching {
                                // Any other format resolves to null, so capture returns null.
                                if (image.format != ImageFormat.JPEG) return@runCatching null
                                // A JPEG ImageProxy carries the whole encoded file in its single
                                // plane.
                                val plane = image.planes[0].buffer
                                val bytes = ByteArray(plane.remaining())
                                plane.get(bytes)
                                bytes to image.imageInfo.rotationDegrees
                            }.getOrNull()
                            // Closed only after the bytes are copied out. The proxy is closed on
                            // the failure path too, so the camera gets its buffer back for the
                            // next shot.
                            image.close()
                            // Skips resuming once the waiting coroutine has been cancelled.
                            if (cont.isActive) cont.resume(result)
                        }
                        override fun onError(exception: ImageCaptureException) {
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                )
            } ?: return null
            // Decoding and re-encoding run off the main thread.
            return withContext(Dispatchers.Default) { upright(captured.first, captured.second, 1600) }
        } finally {
            // Cleared on every exit, including cancellation and a failed shot.
            taking = false
        }
    }

    /** Decode with a power-of-two inSampleSize that stays at or above the
     *  target, then scale/rotate on a matrix and re-encode as JPEG. */
    private fun upright(bytes: ByteArray, rotation: Int, longEdge: Int): Pair<Prepared, Bitmap>? {
        return runCatching {
            // This pass fills only outWidth and outHeight; no bitmap is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Double the sample while half the image still reaches longEdge on either side.
            // Example: a 4000x3000 JPEG with longEdge 1600 stops at sample 2 and decodes to about
            // 2000x1500. An image already under 1600 stays at sample 1.
            while (bounds.outWidth / (sample * 2) >= longEdge ||
                bounds.outHeight / (sample * 2) >= longEdge
            ) {
                sample *= 2
            }
            val full = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@runCatching null
            val (w, h) = FitnessPicture.size(full.width, full.height, longEdge)
            // Only the width ratio is used, and it is applied to both axes, so the height comes
            // from full.height * scale.
            val scale = w.toFloat() / full.width
            val matrix = Matrix().apply {
                postScale(scale, scale)
                postRotate(rotation.toFloat())
            }
            val bitmap = Bitmap.createBitmap(full, 0, 0, full.width, full.height, matrix, true)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Prepared(out.toByteArray(), bitmap.width, bitmap.height) to bitmap
        }.getOrNull()
    }
}
