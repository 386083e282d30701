// Stand-in for com.polidea.rxandroidble3.RxBleConnection (RxAndroidBle, not served here): the GATT
// operations the glasses code uses.
package com.polidea.rxandroidble3

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.UUID

interface RxBleConnection {
    val mtu: Int

    fun requestMtu(mtu: Int): Single<Int>

    fun discoverServices(): Single<RxBleDeviceServices>

    fun setupNotification(characteristic: BluetoothGattCharacteristic, mode: NotificationSetupMode): Observable<Observable<ByteArray>>

    fun setupNotification(uuid: UUID): Observable<Observable<ByteArray>>

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray): Single<ByteArray>

    fun writeCharacteristic(uuid: UUID, data: ByteArray): Single<ByteArray>

    fun createNewLongWriteBuilder(): LongWriteOperationBuilder

    /** Splits a long value into writes of at most the batch size, one after another. */
    interface LongWriteOperationBuilder {
        fun setBytes(bytes: ByteArray): LongWriteOperationBuilder
        fun setCharacteristic(characteristic: BluetoothGattCharacteristic): LongWriteOperationBuilder
        fun setMaxBatchSize(maxBatchSize: Int): LongWriteOperationBuilder
        fun build(): Observable<ByteArray>
    }
}

/** The services found by [RxBleConnection.discoverServices]. */
class RxBleDeviceServices(val bluetoothGattServices: List<BluetoothGattService>) {

    /**
     * A missing service fails with NoSuchElementException in this stub, whereas RxAndroidBle fails
     * it with BleServiceNotFoundException.
     */
    fun getService(serviceUuid: UUID): Single<BluetoothGattService> = Single.fromCallable {
        bluetoothGattServices.firstOrNull { it.uuid == serviceUuid }
            ?: throw NoSuchElementException("Service $serviceUuid not found")
    }

    fun getCharacteristic(characteristicUuid: UUID): Single<BluetoothGattCharacteristic> = Single.fromCallable {
        bluetoothGattServices.firstNotNullOfOrNull { it.getCharacteristic(characteristicUuid) }
            ?: throw com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException(characteristicUuid)
    }
}
