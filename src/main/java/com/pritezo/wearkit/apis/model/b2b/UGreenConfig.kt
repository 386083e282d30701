/*
 * Carries a device settings snapshot: a desk mode switch, the key's function, which pages keep the
 * screen on, and a lyric theme and colour. The nested IntDef annotations let lint check the two
 * Int fields against their allowed constants.
 */
package com.pritezo.wearkit.apis.model.b2b

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * @property keyFunction                        [KeyFunction]
 * @property keepScreenOnPages                  [KeepScreenOnPage]
 */
data class UGreenConfig(
    val deskModeEnabled: Boolean,
    val keyFunction: Int,
    val keepScreenOnPages: Int,
    val lyricTheme: Int,
    val lyricColor: Int,
) {
    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        KeyFunction.RECORD,
        KeyFunction.VOICE_ASSISTANT,
    )
    /**
     * Lint accepts only RECORD (0) or VOICE_ASSISTANT (1) where this annotation applies.
     */
    annotation class KeyFunction {
        companion object {
            const val RECORD = 0
            const val VOICE_ASSISTANT = 1
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
        KeepScreenOnPage.MUSIC,
        KeepScreenOnPage.STATUS,
    )
    /**
     * MUSIC and STATUS are 1 and 2, but without flag = true lint accepts only one listed value,
     * not a combination.
     */
    annotation class KeepScreenOnPage {
        companion object {
            const val MUSIC = 1
            const val STATUS = 2
        }
    }
}
