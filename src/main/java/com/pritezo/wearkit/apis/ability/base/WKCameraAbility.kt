package com.pritezo.wearkit.apis.ability.base

import android.graphics.Point
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKCameraAbility {

    /**
     * Only isSupportPreview has to be implemented. isSupportVideo defaults to false, and the
     * deprecated previewSize to a 0x0 Point.
     */
    interface Compat {
        /**
         * Whether to support camera preview function
         */
        val isSupportPreview: Boolean

        /**
         * support record video
         */
        val isSupportVideo: Boolean
            get() = false

        /**
         * @see [isSupportPreview]
         */
        @Deprecated("No longer needed")
        val previewSize: Point
            get() = Point(0, 0)
    }

    /**
     * These are mutable companion statics, so one write is seen by every implementation in the
     * process. Each starts at 0.
     */
    companion object {
        //Test parameters, set as static members of the WKCameraAbility interface
        var TEST_JPEG_QUALITY: Int = 0
        var TEST_FPS: Int = 0
        var TEST_H264_BITRATE: Int = 0
    }

    /**
     * Read these flags before calling the preview methods.
     */
    val compat: Compat

    /**
     * [PHONE -> DEVICE]
     * Open camera on the phone
     */
    fun setCameraStatus(open: Boolean): Completable

    /**
     * [DEVICE -> PHONE]
     * When camera is on, you can interact with products via the camera
     */
    fun observeCameraMessage(): Observable<Int>

    /**
     * Send a camera message to the device
     */
    fun sendCameraMessage(message: Int): Completable

    /**
     * Set the zoom ratio range of the camera, does nothing by default
     */
    fun setCameraInfo(zoomRatioMin: Float, zoomRatioMax: Float): Completable = Completable.complete()

    /**
     * Start preview
     */
    fun startPreview(quality: Int = 0): Completable

    /**
     * @see [startPreview]
     */
    fun stopPreview()

    /**
     * Update camera frame when [startPreview] is called
     */
    @Deprecated("Use updatePreview(image) instead")
    fun updatePreview(type: Int, data: ByteArray): Completable

    /**
     * Update camera frame when [startPreview] is called
     */
    fun updatePreview(image: WKImageProxy)
}
