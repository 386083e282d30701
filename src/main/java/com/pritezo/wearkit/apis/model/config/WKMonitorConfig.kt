package com.pritezo.wearkit.apis.model.config

/**
 * Defaults describe a disabled monitor with start and end 0 and interval 10.
 */
data class WKMonitorConfig(
        /**
         * Monitoring enabled state
         */
        val isEnabled: Boolean = false,
        /**
         * The start time of monitoring.
         */
        val start: Int = 0,
        /**
         * The end time of monitoring.
         */
        val end: Int = 0,
        /**
         * The monitoring interval.
         */
        val interval: Int = 10
)
