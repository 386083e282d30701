// Stand-in for com.polidea.rxandroidble3.RxBleClient (RxAndroidBle, not served here): hands out devices by
// address, built on android.bluetooth.
package com.polidea.rxandroidble3

import android.bluetooth.BluetoothManager
import android.content.Context

abstract class RxBleClient {

    /** The device with this MAC address; no scan is needed to reach a known address. */
    abstract fun getBleDevice(macAddress: String): RxBleDevice

    companion object {
        @JvmStatic
        fun create(context: Context): RxBleClient = AndroidRxBleClient(context.applicationContext)
    }
}

private class AndroidRxBleClient(private val context: Context) : RxBleClient() {
    private val devices = HashMap<String, RxBleDevice>()

    override fun getBleDevice(macAddress: String): RxBleDevice = synchronized(devices) {
        val key = macAddress.uppercase()
        devices.getOrPut(key) {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            GattDevice(context, manager.adapter.getRemoteDevice(key))
        }
    }
}
