package com.pritezo.wearkit.apis.model.config

/**
 * Defaults give a disabled range with start and end both 0.
 */
data class WKTimeRangeConfig(
        /**
         * Time range enabled state
         */
        val isEnabled: Boolean = false,
        /**
         * The start time
         */
        val start: Int = 0,
        /**
         * The end time
         */
        val end: Int = 0
)
