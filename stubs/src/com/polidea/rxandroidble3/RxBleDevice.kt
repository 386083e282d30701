// Stand-in for com.polidea.rxandroidble3.RxBleDevice (RxAndroidBle, not served here).
package com.polidea.rxandroidble3

import android.bluetooth.BluetoothDevice
import io.reactivex.rxjava3.core.Observable

interface RxBleDevice {
    val bluetoothDevice: BluetoothDevice
    val macAddress: String
    val name: String?

    /**
     * Connects when subscribed and emits the connection once the link is up; the link stays up while the
     * subscription lasts and fails with BleDisconnectedException when it drops.
     */
    fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection>
}
