// Stand-in for the connection machinery of RxAndroidBle (com.polidea.rxandroidble3, not served here):
// one BluetoothGatt per subscription, GATT operations run one at a time as the platform requires.
package com.polidea.rxandroidble3

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleException
import com.polidea.rxandroidble3.exceptions.BleGattException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class GattDevice(
    private val context: Context,
    override val bluetoothDevice: BluetoothDevice,
) : RxBleDevice {
    override val macAddress: String get() = bluetoothDevice.address

    @get:SuppressLint("MissingPermission")
    override val name: String? get() = runCatching { bluetoothDevice.name }.getOrNull()

    /**
     * Each subscription opens its own BluetoothGatt in this stub, even while another is connected;
     * RxAndroidBle instead fails a second concurrent establishConnection on the same device with
     * BleAlreadyConnectedException.
     */
    override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> =
        Observable.create { emitter ->
            val connection = GattConnection(context, bluetoothDevice, autoConnect, emitter)
            emitter.setCancellable { connection.close() }
            connection.connect()
        }
}

@SuppressLint("MissingPermission")
internal class GattConnection(
    private val context: Context,
    private val device: BluetoothDevice,
    private val autoConnect: Boolean,
    private val emitter: ObservableEmitter<RxBleConnection>,
) : BluetoothGattCallback(), RxBleConnection {

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var pending: CompletableFuture<Any>? = null
    @Volatile private var currentMtu = 23
    private val queue = Executors.newSingleThreadExecutor { Thread(it, "gatt-${device.address}") }
    private val notifications = ConcurrentHashMap<UUID, PublishSubject<ByteArray>>()

    override val mtu: Int get() = currentMtu

    fun connect() {
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(context, autoConnect, this, BluetoothDevice.TRANSPORT_LE)
        } else {
            device.connectGatt(context, autoConnect, this)
        }
    }

    fun close() {
        queue.shutdownNow()
        gatt?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
        gatt = null
        pending?.completeExceptionally(BleDisconnectedException(device.address))
    }

    // ---- callbacks ---------------------------------------------------------------------------

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!emitter.isDisposed) emitter.onNext(this)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            val error = BleDisconnectedException(device.address, status)
            pending?.completeExceptionally(error)
            notifications.values.forEach { it.onError(error) }
            emitter.tryOnError(error)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
        finish(status) { RxBleDeviceServices(gatt.services.toList()) }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = finish(status) {
        currentMtu = mtu
        mtu
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        finish(status) { Unit }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        finish(status) { Unit }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        @Suppress("DEPRECATION")
        notifications[characteristic.uuid]?.onNext(characteristic.value ?: ByteArray(0))
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        notifications[characteristic.uuid]?.onNext(value)
    }

    private fun finish(status: Int, value: () -> Any) {
        val future = pending ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) future.complete(value()) else future.completeExceptionally(BleGattException(status))
    }

    // ---- operations --------------------------------------------------------------------------

    /**
     * Queues [start] when subscribed, in subscription order, and completes with the callback that
     * ends it.
     */
    private fun <T : Any> operation(start: (BluetoothGatt) -> Boolean): Single<T> = Single.create { emitter ->
        val task = try {
            queue.submit(Runnable { runOperation(emitter, start) })
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            emitter.tryOnError(BleDisconnectedException(device.address))
            return@create
        }
        emitter.setCancellable { task.cancel(false) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> runOperation(emitter: io.reactivex.rxjava3.core.SingleEmitter<T>, start: (BluetoothGatt) -> Boolean) {
        if (emitter.isDisposed) return
        try {
            val g = gatt ?: throw BleDisconnectedException(device.address)
            val future = CompletableFuture<Any>()
            pending = future
            if (!start(g)) throw BleException("GATT refused the operation")
            emitter.onSuccess(future.get(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS) as T)
        } catch (e: java.util.concurrent.ExecutionException) {
            emitter.tryOnError(e.cause ?: e)
        } catch (e: Exception) {
            emitter.tryOnError(e)
        } finally {
            pending = null
        }
    }

    override fun requestMtu(mtu: Int): Single<Int> = operation { it.requestMtu(mtu) }

    override fun discoverServices(): Single<RxBleDeviceServices> {
        val known = gatt?.services.orEmpty()
        if (known.isNotEmpty()) return Single.just(RxBleDeviceServices(known.toList()))
        return operation { it.discoverServices() }
    }

    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray): Single<ByteArray> =
        operation<Unit> { g ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(characteristic, data, characteristic.writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.value = data
                @Suppress("DEPRECATION")
                g.writeCharacteristic(characteristic)
            }
        }.map { data }

    override fun writeCharacteristic(uuid: UUID, data: ByteArray): Single<ByteArray> =
        discoverServices().flatMap { it.getCharacteristic(uuid) }.flatMap { writeCharacteristic(it, data) }

    override fun setupNotification(
        characteristic: BluetoothGattCharacteristic,
        mode: NotificationSetupMode,
    ): Observable<Observable<ByteArray>> {
        val subject = notifications.getOrPut(characteristic.uuid) { PublishSubject.create() }
        val enable = operation<Unit> { g ->
            if (!g.setCharacteristicNotification(characteristic, true)) return@operation false
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG)
            if (mode == NotificationSetupMode.COMPAT || descriptor == null) {
                pending?.complete(Unit)
                return@operation true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(descriptor)
            }
        }
        return enable.toObservable().map { subject.hide() as Observable<ByteArray> }
            .concatWith(Observable.never())
            .doFinally {
                notifications.remove(characteristic.uuid)
                runCatching { gatt?.setCharacteristicNotification(characteristic, false) }
            }
    }

    override fun setupNotification(uuid: UUID): Observable<Observable<ByteArray>> =
        discoverServices().flatMap { it.getCharacteristic(uuid) }
            .flatMapObservable { setupNotification(it, NotificationSetupMode.DEFAULT) }

    override fun createNewLongWriteBuilder(): RxBleConnection.LongWriteOperationBuilder =
        object : RxBleConnection.LongWriteOperationBuilder {
            private var bytes = ByteArray(0)
            private var characteristic: BluetoothGattCharacteristic? = null
            private var batch = currentMtu - 3

            override fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }
            override fun setCharacteristic(characteristic: BluetoothGattCharacteristic) =
                apply { this.characteristic = characteristic }
            override fun setMaxBatchSize(maxBatchSize: Int) = apply { batch = maxBatchSize }

            override fun build(): Observable<ByteArray> {
                val target = characteristic ?: return Observable.error(IllegalStateException("No characteristic"))
                val size = batch.coerceAtLeast(1)
                val chunks = (bytes.indices step size).map { bytes.copyOfRange(it, minOf(it + size, bytes.size)) }
                return Observable.fromIterable(chunks).concatMapSingle { writeCharacteristic(target, it) }
            }
        }

    private companion object {
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val OPERATION_TIMEOUT_SECONDS = 30L
    }
}
