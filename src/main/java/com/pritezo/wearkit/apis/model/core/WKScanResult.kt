package com.pritezo.wearkit.apis.model.core

import android.bluetooth.BluetoothDevice

/** A device heard by a scan, with the project numbers from its advertisement. */
class WKScanResult(
    val bluetoothDevice: BluetoothDevice,
    val name: String?,
    val rssi: Int,
    val projectNum: Int,
    val subProjectNum: Int,
) {
    val device: BluetoothDevice get() = bluetoothDevice
}
