package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/** A slice of a sport record: distance in meters, calories in kcal. */
data class WKSportItem(
    override val timestampSeconds: Long,
    val duration: Int,
    val distance: Double,
    val calories: Double,
    val steps: Int,
) : ITimestampSeconds
