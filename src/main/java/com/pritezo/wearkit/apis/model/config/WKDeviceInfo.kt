package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm

/** What a connected device is and which features it supports. */
interface WKDeviceInfo {
    val type: WKDeviceType
    val model: String
    val version: String
    val shape: WKShape
    val sleepAlgorithm: WKSleepAlgorithm

    fun isSupport(feature: Int): Boolean
}
