/*
 * One heart rate of a sport record, over a span starting at timestampSeconds.
 */
package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class WKSportHeartRateItem(
    override val timestampSeconds: Long,
    val duration: Int,
    val heartRate: Int,
) : ITimestampSeconds
