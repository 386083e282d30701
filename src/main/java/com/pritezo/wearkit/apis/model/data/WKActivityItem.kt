package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/** Activity in one period: durations in seconds, distance in meters, calories in kcal. */
data class WKActivityItem(
    override val timestampSeconds: Long,
    val steps: Int = 0,
    val distance: Double = 0.0,
    val calories: Double = 0.0,
    val duration: Int = 0,
    val number: Int = 0,
    val sportDuration: Int = 0,
) : ITimestampSeconds
