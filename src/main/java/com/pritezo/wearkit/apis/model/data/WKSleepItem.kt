package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * A stretch of sleep of one [type] ([TYPE_DEEP], [TYPE_LIGHT], [TYPE_REM], [TYPE_AWAKE]; 0 none),
 * [duration] seconds long, counted to the day starting at [belong].
 */
data class WKSleepItem(
    override val timestampSeconds: Long,
    val type: Int,
    val duration: Int,
    val belong: Long,
) : ITimestampSeconds {
    companion object {
        const val TYPE_DEEP = 1
        const val TYPE_LIGHT = 2
        const val TYPE_REM = 3
        const val TYPE_AWAKE = 4
    }
}
