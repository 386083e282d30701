/*
 * Holds a translation language pair as byte codes and builds a default pair from a locale.
 */
package com.pritezo.wearkit.apis.model.speech

import java.util.Locale

data class WKTranslateLang(val source: Byte, val target: Byte) {

    companion object {
        const val LANG_ZH: Byte = 0x01
        const val LANG_EN: Byte = 0x03

        /**
         * @param locale default Locale.getDefault
         */
        fun defaultFromSystemLocale(locale: Locale = Locale.getDefault()): WKTranslateLang {
            // Only the language part is compared, so zh_TW yields Chinese to English; every other
            // language yields English to Chinese.
            return if (locale.language == Locale.CHINESE.language) {
                WKTranslateLang(LANG_ZH, LANG_EN)
            } else {
                WKTranslateLang(LANG_EN, LANG_ZH)
            }
        }
    }
}
