package com.pritezo.wearkit.apis.model

/** The device's battery: [percentage] 0..100 and whether it is charging. */
data class WKBattery(
    val percentage: Int,
    val isCharging: Boolean,
)
