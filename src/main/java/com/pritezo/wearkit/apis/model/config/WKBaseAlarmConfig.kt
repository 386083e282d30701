/*
 * Alarm with an on/off switch and min and max bounds, off and zero by default.
 */
package com.pritezo.wearkit.apis.model.config

data class WKBaseAlarmConfig(
    val isEnabled: Boolean = false,
    val min: Int = 0,
    val max: Int = 0,
)
