/*
 * Adapts a CameraX ImageProxy to WKImageProxy; size and rotation are read from the wrapped proxy
 * on each access rather than copied.
 */
package com.pritezo.wearkit.apis.model.camera

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

internal class CameraXImageProxy(private val proxy: ImageProxy, override val isFrontCamera: Boolean) : WKImageProxy {

    class PlaneWrapper(private val plane: ImageProxy.PlaneProxy) : WKImagePlane {
        override val buffer: ByteBuffer
            get() = plane.buffer
        override val pixelStride: Int
            get() = plane.pixelStride
        override val rowStride: Int
            get() = plane.rowStride
    }

    override val height: Int
        get() = proxy.height
    override val width: Int
        get() = proxy.width
    override val rotationDegrees: Int
        get() = proxy.imageInfo.rotationDegrees

    /**
     * Built once on first access; each PlaneWrapper forwards buffer and strides to the CameraX
     * plane at the same index.
     */
    override val planes: Array<WKImagePlane> by lazy {
        Array(proxy.planes.size) {
            PlaneWrapper(proxy.planes[it])
        }
    }
}
