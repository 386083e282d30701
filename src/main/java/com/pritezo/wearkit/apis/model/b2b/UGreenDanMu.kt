/*
 * Describes one text item with its owner type, colour, font size and horizontal speed in pixels
 * per second, an optional animation and a vertical position y. The nested annotations let lint
 * check type, clear target and animation values.
 */
package com.pritezo.wearkit.apis.model.b2b

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

data class UGreenDanMu(
    @Type val type: Int,
    val text: String,
    val color: Int,
    val fontSizePx: Int,
    @Animation val animation: Int = Animation.NONE,
    val walkSpeedPxPerSec: Int,
    val y: Int = Y_RANDOM,
) {

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        Type.MINE,
        Type.FRIEND,
    )
    annotation class Type {
        companion object {
            const val MINE = 1
            const val FRIEND = 2
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        Clear.ALL,
        Clear.MINE,
        Clear.FRIEND,
    )
    /**
     * ALL is 0, while MINE and FRIEND reuse the Type values 1 and 2.
     */
    annotation class Clear {
        companion object {
            const val ALL = 0
            const val MINE = 1
            const val FRIEND = 2
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        Animation.NONE,
        Animation.HEART,
        Animation.BIRTHDAY_1,
        Animation.BIRTHDAY_2,
    )
    annotation class Animation {
        companion object {
            const val NONE = 0
            const val HEART = 1
            const val BIRTHDAY_1 = 2
            const val BIRTHDAY_2 = 3
        }
    }

    companion object {
        /**
         * 0x8000 as a Short is -32768, and toInt keeps the sign, so Y_RANDOM is -32768, which is
         * y's default.
         */
        const val Y_RANDOM = 0x80_00.toShort().toInt()
        const val TEXT_MAX_BYTES = 128
    }
}
