package com.pritezo.wearkit.apis.model.data

/** One data type synced from a device. */
interface WKSyncData {
    val type: Int
}
