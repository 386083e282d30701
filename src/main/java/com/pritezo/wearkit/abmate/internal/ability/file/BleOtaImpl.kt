/*
 * Sends a file to the connected device through OtaSender over a BLE GATT service, passing on the
 * Int values that sendOtaFile emits. The ota chain requests an MTU, then stores the resulting
 * batch size. It then discovers services, stores the write characteristic and sets up
 * notifications on the notify characteristic. Only then does it create the OtaSender, which talks
 * to the device through OtaIoAdapterImpl. When the transfer ends, finishedSignal closes the
 * notification subscription.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.net.Uri
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.mtu2batchSize
import com.pritezo.wearkit.base.ota.OtaIoAdapter
import com.pritezo.wearkit.base.ota.OtaSender
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.util.UUID
import timber.log.Timber

internal object BleOtaImpl {

    fun ota(context: Context, connector: BaseConnector<BleBaseConnection>, file: File): Observable<Int> {
        val rxBleConnection = connector.connection?.rxBleConnection
        // Fails with BleDisconnectedException at once when the connector holds no connection,
        // before any GATT work.
        if (rxBleConnection == null) {
            return Observable.error(BleDisconnectedException())
        }
        val serviceUUID = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        val writeUUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        val notifyUUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")

        val ioAdapter = OtaIoAdapterImpl(connector, rxBleConnection)

        // Emits once the OTA transfer ends, to stop the notification subscription
        val finishedSignal = PublishSubject.create<Unit>()

        // If the MTU request or the batch-size mapping fails, the batch size falls back to 20, so
        // the transfer still runs with small writes.
        val observable = rxBleConnection.requestMtu(515)
            .map { it.mtu2batchSize() }
            .onErrorReturnItem(20)
            .flatMap {
                ioAdapter.mtuMaxBatchSize = it
                rxBleConnection.discoverServices()
            }
            .flatMap { it.getService(serviceUUID) }
            .flatMapObservable { service ->
                service.getCharacteristic(writeUUID)?.let {
                    ioAdapter.mainWriteCharacteristic = it
                } ?: throw BleCharacteristicNotFoundException(writeUUID)

                service.getCharacteristic(notifyUUID)?.let {
                    // Stores the notification observable and yields Unit, so the OTA flatMap below
                    // runs only after the adapter can receive packets; calling receivePacket
                    // before that would hit an unset lateinit.
                    rxBleConnection.setupNotification(it, NotificationSetupMode.DEFAULT).map {
                        ioAdapter.mainNotifyObservable = it
                    }.takeUntil(finishedSignal)
                } ?: throw BleCharacteristicNotFoundException(notifyUUID)
            }.flatMap {
                val otaSender = OtaSender.newInstance(context, ioAdapter)
                val uri = Uri.fromFile(file)
                // doFinally fires on completion, error or disposal, so takeUntil releases the
                // notification setup in every case.
                otaSender.sendOtaFile(uri).doFinally { finishedSignal.onNext(Unit) }
            }
        return observable
    }

    private class OtaIoAdapterImpl(
        private val connector: BaseConnector<*>,
        private val rxBleConnection: RxBleConnection,
    ) : OtaIoAdapter {

        /**
         * These fields are volatile because the Rx chain sets them and OtaSender later reads them
         * through the adapter methods.
         */
        @Volatile
        var mtuMaxBatchSize = 20

        @Volatile
        lateinit var mainWriteCharacteristic: BluetoothGattCharacteristic
        @Volatile
        lateinit var mainNotifyObservable: Observable<ByteArray>

        /**
         * Only CONNECTED counts; every other connector state gives false.
         */
        override fun getState(): Boolean {
            return connector.state == ConnectorState.CONNECTED
        }

        override fun observeState(): Observable<Boolean> {
            return connector.observeState().map { it == ConnectorState.CONNECTED }
        }

        override fun receivePacket(): Observable<ByteArray> {
            return mainNotifyObservable.doOnNext {
                Timber.tag("OTA").i("Receive Data:${BytesUtil.bytes2HexStr(it)}")
            }
        }

        override fun sendPacket(bytes: ByteArray) {
            Timber.tag("OTA").i("Send Data:${BytesUtil.bytes2HexStr(bytes)}")
            // Packets that fit one batch go as a single write. Larger ones use a long write split
            // into batches of mtuMaxBatchSize, so with the fallback of 20 a 50-byte packet goes as
            // 20, 20 and 10. Both paths block the calling thread until the write finishes, and a
            // write error is thrown from here.
            if (bytes.size <= mtuMaxBatchSize) {
                rxBleConnection.writeCharacteristic(mainWriteCharacteristic, bytes).blockingGet()
            } else {
                rxBleConnection.createNewLongWriteBuilder().apply {
                    setBytes(bytes)
                    setCharacteristic(mainWriteCharacteristic)
                    setMaxBatchSize(mtuMaxBatchSize)
                }.build().blockingSubscribe()
            }
        }
    }
}
