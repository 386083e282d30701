/*
 * Daily forecast entry with a timestamp in seconds, day and night codes, and a temperature range.
 */
package com.pritezo.wearkit.apis.model.weather

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class WKWeatherDay @JvmOverloads constructor(
    override var timestampSeconds: Long,
    override var code: Int,
    /** 最低气温 */
    var tempMin: Int,
    /** 最高气温 */
    var tempMax: Int,
    override var codeN: Int = -1,

) : WKWeatherBase(), ITimestampSeconds
