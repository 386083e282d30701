/*
 * Implements the camera ability without preview support. Starting a preview and the array-based
 * update fail with WKUnsupportedException, while status and message sends complete at once.
 * Incoming camera messages never arrive, and the image-based update and stopPreview only log. The
 * compat object reports no preview support, which callers can check before starting a preview.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

internal class InternalCameraAbility : WKCameraAbility {

    override fun setCameraInfo(previewImgSize: Float, previewRatio: Float): Completable {
        // Defers to the interface's default setCameraInfo; this class adds no behaviour of its
        // own.
        return super.setCameraInfo(previewImgSize, previewRatio)
    }

    override fun setCameraStatus(open: Boolean): Completable {
        return Completable.complete()
    }

    override fun sendCameraMessage(message: Int): Completable {
        return Completable.complete()
    }

    override fun observeCameraMessage(): Observable<Int> {
        return Observable.never()
    }

    override fun startPreview(quality: Int): Completable {
        return Completable.error(WKUnsupportedException())
    }

    @Deprecated("Use updatePreview(image) instead")
    override fun updatePreview(type: Int, data: ByteArray): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * This overload returns nothing, so it can only log the unsupported case instead of signalling
     * it as an error.
     */
    override fun updatePreview(image: WKImageProxy) {
        Timber.i("updatePreview unsupported")
    }

    override fun stopPreview() {
        Timber.i("updatePreview unsupported")
    }

    override val compat: WKCameraAbility.Compat = object : WKCameraAbility.Compat {
        override val isSupportPreview: Boolean = false
    }
}
