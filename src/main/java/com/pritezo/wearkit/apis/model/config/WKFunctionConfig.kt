/*
 * Packs function switches into one Int bit mask; Builder sets or clears bits through FlagUtil, and
 * isFlagEnabled tests them on the built config.
 */
package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.base.utils.FlagUtil

data class WKFunctionConfig(internal val value: Int = 0) {

    @Retention(AnnotationRetention.BINARY)
    annotation class Flag {
        /**
         * Each constant is a distinct single bit, so flags combine freely; WEAR_HAND is bit 0 and
         * TIME_FORMAT bit 1.
         */
        companion object {
            const val TIME_FORMAT = 1 shl 1
            const val WEAR_HAND = 1 shl 0
            const val WEATHER = 1 shl 2
            const val HEALTH_ENHANCED = 1 shl 3
        }
    }

    fun __getValue(): Int {
        return value
    }

    fun isFlagEnabled(@Flag flag: Int): Boolean {
        return FlagUtil.isFlagEnabled(value, flag)
    }

    /**
     * Internal constructor, so only code in the same module can start a Builder.
     */
    class Builder internal constructor(private var value: Int = 0) {

        fun setFlagEnabled(@Flag flag: Int, isEnabled: Boolean): Builder {
            value = if (isEnabled) FlagUtil.addFlag(value, flag) else FlagUtil.clearFlag(value, flag)
            return this
        }

        fun create(): WKFunctionConfig {
            return WKFunctionConfig(value)
        }
    }
}
