package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/** One sport session; its detail lists are filled from the detail file (see SportDetailReader). */
class WKSportRecord(
    override val timestampSeconds: Long,
    val duration: Int,
) : ITimestampSeconds {
    var heartRateItems: List<WKSportHeartRateItem>? = null
    var items: List<WKSportItem>? = null
}
