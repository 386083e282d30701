package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/** A day's sleep, the items the [algorithm] kept; null items when there was none. */
data class WKSleepDaily(
    override val timestampSeconds: Long,
    val algorithm: WKSleepAlgorithm,
    val items: List<WKSleepItem>?,
) : ITimestampSeconds {
    /** Seconds asleep, awake stretches left out. */
    val sleepSeconds: Int get() = items.orEmpty().filter { it.type != WKSleepItem.TYPE_AWAKE }.sumOf { it.duration }
}
