/*
 * Wraps a CameraX frame as WKImageProxy; the front-camera flag defaults to false.
 */
package com.pritezo.wearkit.apis.model.camera

import androidx.camera.core.ImageProxy

fun ImageProxy.toWKImageProxy(isFrontCamera: Boolean = false): WKImageProxy = CameraXImageProxy(this, isFrontCamera)
