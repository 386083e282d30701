package com.pritezo.wearkit.base.connector

import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleConnection
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Keeps a BLE link to one device: CONNECTING while the link is made, PRE_CONNECTED while the
 * [preConnectedOperations] and the [handshake] run, CONNECTED after. A link that fails or drops is
 * reported as a [ConnectorError] and, as [reconnectMode] allows, tried again after a wait
 * (PRE_CONNECTING) that grows with each try from [reconnectIntervalSeconds] up to a minute.
 */
abstract class BaseConnector<T : BaseConnection>(
    protected val rxBleClient: RxBleClient,
    protected val processLifecycleObserver: ProcessLifecycleObserver,
    protected val bluetoothHelper: BluetoothHelper,
    protected val tag: String,
) {
    /** Work on a fresh link before the connector counts as connected; its failure fails the link. */
    fun interface PreConnectedOperation<in T : BaseConnection> {
        fun execute(connector: BaseConnector<out T>, connection: T): Completable
    }

    private val stateSubject = BehaviorSubject.createDefault(ConnectorState.DISCONNECTED)
    private val errorSubject = PublishSubject.create<ConnectorError>().toSerialized()
    private val lock = Any()
    private var link: Disposable? = null
    private var wait: Disposable? = null
    private var retryNumber = 0
    private var releases = 0

    val state: ConnectorState get() = stateSubject.value ?: ConnectorState.DISCONNECTED

    @Volatile
    var device: BluetoothDevice? = null
        protected set

    @Volatile
    var connection: T? = null
        private set

    @Volatile
    var reconnectMode: AutoReconnectMode = AutoReconnectMode.ALWAYS

    @Volatile
    var reconnectIntervalSeconds: Int = 2

    @Volatile
    var disconnectedCause: DisconnectedCause = DisconnectedCause.NONE
        private set

    @Volatile
    var disconnectedReason: DisconnectedReason? = null
        private set

    fun observeState(): Observable<ConnectorState> = stateSubject.distinctUntilChanged()

    fun observeError(): Observable<ConnectorError> = errorSubject.hide()

    protected abstract fun createConnection(rxBleConnection: RxBleConnection): T

    protected open fun preConnectedOperations(): List<PreConnectedOperation<T>> = emptyList()

    /** The device protocol's start on a fresh link; the connector is CONNECTED when it completes. */
    protected abstract fun handshake(connection: T): Completable

    /** The link went down (or was let go); whatever ran over it stops here. */
    protected open fun onLinkDown() {}

    /** Connects to [address], dropping any other link first; false when the address is not valid. */
    fun connectAddress(address: String): Boolean {
        val target = bluetoothHelper.getDevice(address) ?: return false
        synchronized(lock) {
            release(DisconnectedCause.NONE, null)
            device = target
            retryNumber = 0
            attempt()
        }
        return true
    }

    /** Tries the current device now: at once when waiting, or again when disconnected. */
    fun reconnect() {
        synchronized(lock) {
            if (device == null) return
            when (state) {
                ConnectorState.PRE_CONNECTING, ConnectorState.DISCONNECTED -> {
                    wait?.dispose()
                    attempt()
                }
                else -> Unit
            }
        }
    }

    /** Drops the link and stops trying; the device is kept for [reconnect]. */
    fun disconnect() {
        synchronized(lock) { release(DisconnectedCause.USER, null) }
        stateSubject.onNext(ConnectorState.DISCONNECTED)
    }

    /** Drops the link and forgets the device. */
    open fun close() {
        disconnect()
        device = null
    }

    private fun attempt() {
        val target = device ?: return
        link?.dispose()
        stateSubject.onNext(ConnectorState.CONNECTING)
        link = rxBleClient.getBleDevice(target.address).establishConnection(false)
            .concatMap { rx ->
                val fresh = createConnection(rx)
                connection = fresh
                stateSubject.onNext(ConnectorState.PRE_CONNECTED)
                Completable.concat(preConnectedOperations().map { it.execute(this, fresh) })
                    .andThen(handshake(fresh))
                    .andThen(Observable.just(fresh))
            }
            .subscribe({
                synchronized(lock) { retryNumber = 0 }
                disconnectedCause = DisconnectedCause.NONE
                disconnectedReason = null
                stateSubject.onNext(ConnectorState.CONNECTED)
            }, ::onLinkError)
    }

    private fun onLinkError(error: Throwable) {
        val wasUp = state == ConnectorState.CONNECTED
        val retry: Boolean
        val number: Int
        val epoch: Int
        synchronized(lock) {
            epoch = releases
            connection = null
            link = null
            number = ++retryNumber
            retry = device != null && reconnectMode != AutoReconnectMode.NEVER
        }
        onLinkDown()
        val cause = if (wasUp) DisconnectedCause.CONNECTION_LOST else DisconnectedCause.CONNECT_FAILED
        disconnectedCause = cause
        disconnectedReason = DisconnectedReason(cause, error)
        Timber.tag(tag).w(error, "link failed, try %d, again %b", number, retry)
        errorSubject.onNext(ConnectorError(error, number, retry))
        if (!retry) {
            stateSubject.onNext(ConnectorState.DISCONNECTED)
            return
        }
        val delay = (reconnectIntervalSeconds.toLong() * number).coerceIn(1, MAX_WAIT_SECONDS)
        val inFront = if (reconnectMode == AutoReconnectMode.FOREGROUND) {
            processLifecycleObserver.observeForeground().filter { it }.firstOrError().ignoreElement()
        } else {
            Completable.complete()
        }
        synchronized(lock) {
            if (epoch != releases) return
            stateSubject.onNext(ConnectorState.PRE_CONNECTING)
            wait?.dispose()
            wait = inFront.andThen(Completable.timer(delay, TimeUnit.SECONDS))
                .subscribe { synchronized(lock) { if (state == ConnectorState.PRE_CONNECTING) attempt() } }
        }
    }

    private fun release(cause: DisconnectedCause, error: Throwable?) {
        releases++
        wait?.dispose()
        wait = null
        val hadLink = link != null
        link?.dispose()
        link = null
        connection = null
        if (hadLink) onLinkDown()
        if (cause != DisconnectedCause.NONE) {
            disconnectedCause = cause
            disconnectedReason = DisconnectedReason(cause, error)
        }
    }

    private companion object {
        const val MAX_WAIT_SECONDS = 60L
    }
}
