/*
 * A time span held as start and end timestamps in seconds.
 */
package com.pritezo.wearkit.apis.model

data class WKTimestampRange(
    val startTimestampSeconds: Long,
    val endTimestampSeconds: Long,
)
