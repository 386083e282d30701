/*
 * Camera-independent view of one frame: size, rotation, planes and which camera produced it.
 */
package com.pritezo.wearkit.apis.model.camera

interface WKImageProxy {
    val height: Int
    val width: Int
    val rotationDegrees: Int
    val planes: Array<WKImagePlane>

    /**
     * is front camera
     */
    val isFrontCamera: Boolean
}
