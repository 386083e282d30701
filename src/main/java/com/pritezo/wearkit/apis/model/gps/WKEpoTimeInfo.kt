package com.pritezo.wearkit.apis.model.gps

/**
 * Ephemeris information on devices
 * @param validTimeMillis Valid time of the ephemeris on the device
 * @param updateTimeMillis Update time of the ephemeris on the device
 */
data class WKEpoTimeInfo(
    val validTimeMillis: Long = 0L,
    val updateTimeMillis: Long = 0L,
)
