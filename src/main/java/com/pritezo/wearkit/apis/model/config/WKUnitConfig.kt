package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * Callers should use base() or splitMetric(), which keep isMetric consistent with the length and
 * weight flags.
 */
data class WKUnitConfig @Deprecated(
        message = "Use WKUnitConfig.base() when split metric is not supported; use WKUnitConfig.splitMetric() when Compat.isSupportSplitMetric() is true",
        replaceWith = ReplaceWith("WKUnitConfig.base(isMetric, isCentigrade, timestampSeconds)")
) constructor(
        /**
         * Metric system
         */
        val isMetric: Boolean = true,
        /**
         * Centigrade
         */
        val isCentigrade: Boolean = true,
        /**
         * Metric system
         * Just like isMetric, there are some devices that support separate configuration of { isLengthMetric & isWeightMetric },
         * and some devices support one-time non separate configuration, so the properties are retained,
         * and the default values are consistent
         */
        val isLengthMetric: Boolean = true,
        /**
         * Metric system
         */
        val isWeightMetric: Boolean = true,

        override val timestampSeconds: Long = 0
) : ITimestampSeconds {

    companion object {

        /**
         * Length and weight both follow [isMetric].
         */
        @JvmStatic
        @JvmOverloads
        fun base(
                isMetric: Boolean = true,
                isCentigrade: Boolean = true,
                timestampSeconds: Long = 0
        ): WKUnitConfig {
            // Both split flags copy isMetric, so base(false, true) gives isLengthMetric and
            // isWeightMetric false.
            return WKUnitConfig(isMetric, isCentigrade, isMetric, isMetric, timestampSeconds)
        }

        /**
         * [isMetric] follows [isLengthMetric].
         */
        @JvmStatic
        @JvmOverloads
        fun splitMetric(
                isLengthMetric: Boolean,
                isWeightMetric: Boolean,
                isCentigrade: Boolean = true,
                timestampSeconds: Long = 0
        ): WKUnitConfig {
            // isMetric takes the length flag, so splitMetric(true, false) gives isMetric true even
            // though weight is non-metric.
            return WKUnitConfig(isLengthMetric, isCentigrade, isLengthMetric, isWeightMetric, timestampSeconds)
        }

    }

}
