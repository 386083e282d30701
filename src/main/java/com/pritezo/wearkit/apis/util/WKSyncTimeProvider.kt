package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.model.WKTimestampRange

/** The time range to sync for a data type. */
fun interface WKSyncTimeProvider {
    fun getRange(type: Int): WKTimestampRange
}
