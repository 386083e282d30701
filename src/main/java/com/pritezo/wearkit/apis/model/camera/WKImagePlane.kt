/*
 * One image plane: its byte buffer plus its row and pixel strides.
 */
package com.pritezo.wearkit.apis.model.camera

import java.nio.ByteBuffer

interface WKImagePlane {
    val rowStride: Int
    val pixelStride: Int
    val buffer: ByteBuffer
}
