package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.apis.model.core.WKDeviceType

/** Synced data of [type] from the device at [address]; [data] is null when it had none. */
class ExternalSyncData(
    val deviceType: WKDeviceType,
    val address: String,
    val token: String,
    override val type: Int,
    val data: Any?,
) : WKSyncData
