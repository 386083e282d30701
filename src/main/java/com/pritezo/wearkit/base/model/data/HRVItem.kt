/*
 * Pairs an integer hrv reading with a timestamp in seconds, via ITimestampSeconds.
 */
package com.pritezo.wearkit.base.model.data

data class HRVItem(
    override val timestampSeconds: Long,
    val hrv: Int,
) : ITimestampSeconds
