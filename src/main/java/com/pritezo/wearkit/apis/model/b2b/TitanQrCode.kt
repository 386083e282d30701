/*
 * Limits String values marked with this annotation to the three constants below, checked by lint;
 * BINARY retention keeps it out of runtime reflection.
 */
package com.pritezo.wearkit.apis.model.b2b

import androidx.annotation.StringDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.BINARY)
@StringDef(
    TitanQrCode.WIFI,
    TitanQrCode.UPI,
    TitanQrCode.MOVIE,
)
annotation class TitanQrCode {
    companion object {
        const val WIFI = "WIFI"
        const val UPI = "UPI"
        const val MOVIE = "Movie"
    }
}
