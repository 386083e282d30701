package com.pritezo.wearkit.apis.model.gps

/**
 * Options for observing location updates.
 */
data class WKLocationObserveOptions(

    /** Suggested update interval in milliseconds. */
    val intervalMs: Long = 1_000L,

    /** Suggested minimum displacement in meters between two consecutive updates. */
    val minDistanceM: Float = 0f,

    /** Suggested accuracy. */
    val accuracy: WKLocationAccuracy = WKLocationAccuracy.BALANCED,
)
