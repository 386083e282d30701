package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/** A day's activity: totals, the day cut into equal [items], and the records it came from. */
data class WKActivityDaily(
    override val timestampSeconds: Long,
    val duration: Int,
    val distance: Double,
    val calories: Double,
    val steps: Int,
    val sportDuration: Int,
    val sportNumber: Int,
    val items: List<WKActivityItem>?,
    val originItems: List<WKActivityItem>?,
) : ITimestampSeconds
