/*
 * Hourly forecast entry that moves windScale, ultraviolet, visibility and codeN from WKWeatherBase
 * into its constructor, keeping the base defaults.
 */
package com.pritezo.wearkit.apis.model.weather

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class WKWeatherHour @JvmOverloads constructor(
    override var timestampSeconds: Long,
    override var code: Int,
    /** 当前气温 */
    var tempCurrent: Int,
    override var windScale:Int = 0,   //风速的档位值
    override var ultraviolet: Int = 0,
    override var visibility: Float = 0f,
    override var codeN: Int = -1,

    ) : WKWeatherBase(), ITimestampSeconds
