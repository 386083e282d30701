/*
 * Declares request codes 1 and 2 and an IntDef annotation, so lint flags annotated Ints set to any
 * other value.
 */
package com.pritezo.wearkit.apis.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.BINARY)
@IntDef(
    flag = false,
    value = [
        WKMuslimMessage.REQUEST_HIJRI,
        WKMuslimMessage.REQUEST_QIBLA
    ]
)
annotation class WKMuslimMessage {
    companion object {
        const val REQUEST_HIJRI = 1
        const val REQUEST_QIBLA = 2
    }
}
