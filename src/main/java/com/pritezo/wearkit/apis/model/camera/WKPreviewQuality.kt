/*
 * Annotation marking Int values meant to hold one of these four preview quality constants.
 */
package com.pritezo.wearkit.apis.model.camera

@Retention(AnnotationRetention.BINARY)
annotation class WKPreviewQuality {
    companion object {
        const val AUTO = 0
        const val LOW = 1
        const val MEDIUM = 2
        const val HIGH = 3
    }
}
