/*
 * The handshake runs in a fixed order: MTU request, then finding the service and subscribing to
 * notifications, then the device's own MTU report, and only after all of these does it refresh
 * state and set the time. Notifications go to commManager.onDataReceived, and frames go out
 * through the writer lambda set during the handshake. onLinkDown undoes both and resets the comm
 * manager, so data from an old link never reaches the next one. The abilities send through
 * sendStarBurstData and sendArtilleryPayData, which fail with WKOperationException whenever no
 * writer is set.
 */
package com.pritezo.wearkit.abmate.internal

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleConnection
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aibuds.earphone.ABMateRepository
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import com.pritezo.wearkit.abmate.apis.model.AbMateBuiltInFeatures
import com.pritezo.wearkit.abmate.internal.ability.speech.isAbMateRecordSupported as recordSupported
import com.pritezo.wearkit.abmate.internal.ability.speech.isAbMateSpeechAiSupport as speechAiSupported
import com.pritezo.wearkit.abmate.internal.builtin.CreateBondOperation
import com.pritezo.wearkit.abmate.internal.builtin.MaxPacketSizeOperation
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BondProfileHelper
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.util.UUID
import timber.log.Timber

/**
 * The link to the glasses. Once BLE is up it finds the command characteristics, feeds what the
 * glasses notify into the comm manager and writes its frames, sizes frames to the link, then asks
 * the glasses for their state ([ABMateManager.refreshDeviceState]) and, when built in, sets their
 * clock.
 */
class InternalConnector(
    val application: Application,
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    bluetoothHelper: BluetoothHelper,
    private val builtInFeatures: AbMateBuiltInFeatures?,
    val testStrictMode: Boolean,
    val testDeviceNameRegex: String?,
) : BaseConnector<BleBaseConnection>(rxBleClient, processLifecycleObserver, bluetoothHelper, InternalSDK.TagPrefix + "Connector"),
    WKConnector {

    /**
     * Built in this order because the repository registers its info and notification callbacks on
     * the comm manager in its init, and the manager wraps the repository.
     */
    val commManager = DefaultDeviceCommManager()
    val abMateRepository = ABMateRepository(commManager)
    val abMateManager = ABMateManager(abMateRepository)

    /**
     * The notification subscription of the current link, disposed before a new one is made and
     * when the link goes down.
     */
    private var notifications: Disposable? = null
    private var userInfo: WKUserInfo? = null

    /**
     * Read by preConnectedOperations, which adds a bond step only when it is true.
     */
    override var isAutoCreateBond: Boolean = false

    override val deviceType: WKDeviceType = WKDeviceType.AB_MATE

    override val connectorState: ConnectorState get() = state

    /**
     * True only in CONNECTED; no login step exists.
     */
    override val isBindOrLogin: Boolean get() = state == ConnectorState.CONNECTED

    /** The glasses hand out no token. */
    override val deviceToken: String? get() = null

    @get:SuppressLint("MissingPermission")
    override val deviceCanBond: BluetoothDevice?
        get() = device?.takeIf { state == ConnectorState.CONNECTED && it.bondState != BluetoothDevice.BOND_BONDED }

    override fun createConnection(rxBleConnection: RxBleConnection) = BleBaseConnection(rxBleConnection)

    override fun preConnectedOperations(): List<PreConnectedOperation<BleBaseConnection>> =
        if (isAutoCreateBond) listOf(CreateBondOperation(application, bluetoothHelper.bluetoothAdapter)) else emptyList()

    override fun handshake(connection: BleBaseConnection): Completable {
        val rx = connection.rxBleConnection
        // When the MTU request fails, the link's current MTU is used, so the packet size is always
        // set before the channel step.
        val mtu = rx.requestMtu(REQUESTED_MTU).onErrorReturnItem(rx.mtu)
            .doOnSuccess { commManager.setMaxPacketSize(it) }
            .ignoreElement()
        // Characteristics are looked up only in SERVICE_UUID.
        val channel = rx.discoverServices()
            .flatMap { services -> services.getService(SERVICE_UUID) }
            .map { service ->
                val write = service.getCharacteristic(WRITE_UUID) ?: throw WKOperationException(cause = IllegalStateException("no write characteristic"))
                // Both characteristics are needed; either one missing fails the handshake with
                // WKOperationException.
                val notify = service.getCharacteristic(NOTIFY_UUID) ?: throw WKOperationException(cause = IllegalStateException("no notify characteristic"))
                write to notify
            }
            .flatMapCompletable { (write, notify) ->
                Completable.create { emitter ->
                    notifications?.dispose()
                    // The outer observable emits once the notification is set up; completing there
                    // lets the handshake go on only after notifications are on, and flatMap then
                    // feeds each notified byte array to the comm manager. A later error goes to
                    // tryOnError, which does nothing once the Completable has completed.
                    notifications = rx.setupNotification(notify, com.polidea.rxandroidble3.NotificationSetupMode.DEFAULT)
                        .doOnNext { emitter.onComplete() }
                        .flatMap { it }
                        .subscribe(commManager::onDataReceived) { Timber.tag(tag).w(it, "notifications ended"); emitter.tryOnError(it) }
                    // Each write is subscribed on its own and failures are only logged, so sendRaw
                    // reports true before the write is known to succeed.
                    commManager.writer = { frame ->
                        rx.writeCharacteristic(write, frame).subscribe({}, { Timber.tag(tag).w(it, "write failed") })
                    }
                }
            }
        // The device's own MTU report sizes frames when it comes; without it the link MTU stays.
        val deviceMtu = MaxPacketSizeOperation(commManager)
            .doOnError { Timber.tag(tag).w(it, "device info for the MTU did not come") }
            .onErrorComplete()
        // The device MTU step cannot fail the handshake; an error there only logs.
        return mtu.andThen(channel).andThen(deviceMtu).doOnComplete {
            abMateManager.refreshDeviceState()
            // Null features also set the time: only an explicit false turns it off.
            if (builtInFeatures?.autoSetTime != false) {
                abMateManager.setGlassTime({ Timber.tag(tag).i("time set: %d", it) }, { Timber.tag(tag).w("time not set") })
            }
        }
    }

    /**
     * The writer is cleared first so sends fail at once, then the subscription is dropped and the
     * parser state reset.
     */
    override fun onLinkDown() {
        commManager.writer = null
        notifications?.dispose()
        notifications = null
        commManager.reset()
    }

    // ---- WKConnector ---------------------------------------------------------------------------

    override fun setAutoReconnectMode(mode: AutoReconnectMode) {
        // Stored for BaseConnector, which uses it after a drop.
        reconnectMode = mode
    }

    override fun setAutoReconnectInterval(minSeconds: Int) {
        // At least one second: 0 or a negative value becomes 1.
        reconnectIntervalSeconds = minSeconds.coerceAtLeast(1)
    }

    override fun observeConnectorState(): Observable<ConnectorState> = observeState()

    override fun observeConnectorError(): Observable<ConnectorError> = observeError()

    override fun connect(type: WKDeviceType, address: String, authMode: AuthMode, authCode: String?, userId: String) {
        // A type other than AB_MATE throws IllegalArgumentException from require before any
        // connect is tried.
        require(type == WKDeviceType.AB_MATE) { "AbMate connector cannot connect $type" }
        if (!connectAddress(address)) throw IllegalArgumentException("Invalid address $address")
    }

    override fun connect(
        type: WKDeviceType,
        address: String,
        authMode: AuthMode,
        authCode: String?,
        userId: String,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float,
    ) {
        // The profile is only stored; the glasses are not sent it.
        userInfo = WKUserInfo(sex, age, height, weight)
        connect(type, address, authMode, authCode, userId)
    }

    @SuppressLint("MissingPermission")
    override fun createBond(): Single<Optional<BluetoothDevice>> {
        // With no known device the result is an empty Optional, not an error.
        val target = device ?: return Single.just(Optional(null))
        val adapter = bluetoothHelper.bluetoothAdapter ?: return Single.error(IllegalStateException("adapter is null"))
        // Bonds on TRANSPORT_AUTO and emits the device once bonding completes.
        return BondProfileHelper.bind(application, adapter, target, BluetoothDevice.TRANSPORT_AUTO)
            .andThen(Single.just(Optional(target)))
    }

    override fun removeBond(): Single<Optional<BluetoothDevice>> {
        val target = device ?: return Single.just(Optional(null))
        return BondProfileHelper.removeBond(application, target).andThen(Single.just(Optional(target)))
    }

    override fun clear(removeBond: Boolean): Completable {
        val bond = if (removeBond) removeBond().ignoreElement() else Completable.complete()
        // doFinally closes the link whether the bond removal succeeds or fails.
        return bond.doFinally { close() }
    }

    /** The glasses keep no user profile. */
    override fun setUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): Completable {
        // Stored locally even though the call then fails as unsupported.
        userInfo = WKUserInfo(sex, age, height, weight)
        return Completable.error(WKUnsupportedException())
    }

    override fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo> = Maybe.error(WKUnsupportedException())

    override fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>> =
        observeState().map { Optional(deviceCanBond) }

    // ---- for the abilities ---------------------------------------------------------------------

    fun sendStarBurstData(data: ByteArray): Completable = Completable.fromAction {
        // sendAiData wraps the data in an AI frame and is false when no writer is set.
        if (!commManager.sendAiData(data)) throw WKOperationException(cause = IllegalStateException("not connected"))
    }

    fun sendArtilleryPayData(data: ByteArray): Completable = Completable.fromAction {
        // Written as is, with no framing.
        if (!commManager.sendRaw(data)) throw WKOperationException(cause = IllegalStateException("not connected"))
    }

    fun isAbMateSpeechAiSupport(): Boolean = speechAiSupported(this)

    fun isAbMateRecordSupported(): Boolean = recordSupported(this)

    /**
     * close comes first so the link goes down, then the comm manager drops its parser state and
     * callbacks.
     */
    fun release() {
        close()
        commManager.reset()
    }

    companion object {
        internal val SERVICE_UUID: UUID = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        internal val WRITE_UUID: UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        internal val NOTIFY_UUID: UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")
        /**
         * Asked for during the handshake; the link may settle on a smaller value, which
         * setMaxPacketSize then uses.
         */
        private const val REQUESTED_MTU = 247
    }
}
