/*
 * Exposes media file listing, pulling and deletion, log pulling, OTA upload and an RTSP stream for
 * a device reached through InternalConnector, with bulk transfers carried over a Wi-Fi link.
 * executeOverWifi wraps each transfer in a cold Observable plus a WifiTransferSession. On every
 * subscription it picks a connector from the session's capabilities and rotation index, opens the
 * link and runs the given action on it. Callers then chain withDisconnect, which aborts when the
 * device connector leaves CONNECTED, and withRetry, which resubscribes with growing delays and
 * rotates the connector. The session is the only state shared across attempts, so both operators
 * must receive the session that executeOverWifi returned.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import android.app.Application
import android.os.Build
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.abmate.internal.builtin.toObservable
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateLogFilePuller
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateMediaFilePuller
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateQzOtaDownloading
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiConnector
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiLocalHotspotConnector
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiP2pConnector
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiStationConnector
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class InternalFileAbility(
    val connector: InternalConnector,
) : WKFileAbility {

    private val context: Application = connector.application
    private val abMate: ABMateManager = connector.abMateManager

    /**
     * Every check here returns true, so the support checks in executeOverWifi and rtsp never fail
     * while this object stays as it is.
     */
    override val compat: WKFileAbility.Compat = object : WKFileAbility.Compat {
        override fun isSupport(): Boolean = true
        override fun isSupportRtsp(): Boolean = true
        override fun isRequireWifi(): Boolean = true
    }

    override fun requestFilesCount(): Single<Int> {
        return abMate.getMediaFileCountInternal()
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        // The action runs only after a Wi-Fi link exists. Any listing error becomes code 6, which
        // withRetry does not treat as fatal, so listing failures are retried.
        val execution = executeOverWifi { connection ->
            AbMateMediaFilePuller(context, connection.isP2p)
                .requestFiles(connection.endpointAddress).mapError { WKFileTransferException(errorCode = 6, cause = it) }
        }
        // doFinally sits before the retry operator, so the subsystem is switched off after every
        // failed attempt as well as at the end. firstOrError keeps only the first emitted list.
        return execution.observable
            .doFinally { abMate.turnOffSubSystem().onErrorComplete().subscribe() }
            .withDisconnectAndRetry(execution.session)
            .firstOrError()
    }

    override fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent> {
        // Falls back to the app's external cache directory. Code 3 is returned without touching
        // Wi-Fi when no directory exists or can be created.
        val targetDir = saveDir ?: context.externalCacheDir
        if (targetDir == null || !(targetDir.exists() || targetDir.mkdirs())) {
            return Observable.error(WKFileTransferException(errorCode = 3))
        }
        val execution = executeOverWifi { connection ->
            AbMateMediaFilePuller(context, connection.isP2p)
                .pull(connection.endpointAddress, targetDir)
                .mapError { WKFileTransferException(errorCode = 6, cause = it) }
                .concatMap { event ->
                    if (event is WKFileTransferEvent.OnFileCompleted) {
                        // Each completed file is deleted on the device before its event is passed
                        // on. concatMap keeps event order, and a failed delete is ignored so the
                        // transfer continues.
                        abMate.deleteMediaFileInternal(event.devicePath)
                            .ignoreElement()
                            .onErrorComplete()
                            .andThen(Observable.just(event))
                    } else {
                        Observable.just(event)
                    }
                }
        }
        return execution.observable
            .doFinally { abMate.turnOffSubSystem().onErrorComplete().subscribe() }
            .withDisconnectAndRetry(execution.session)
    }

    fun pullLogs(): Observable<WKFileTransferEvent> {
        val targetDir = context.externalCacheDir
        if (targetDir == null || !(targetDir.exists() || targetDir.mkdirs())) {
            return Observable.error(WKFileTransferException(errorCode = 3))
        }
        // Same flow as pullFiles, but it writes only into the external cache directory and leaves
        // the device's files in place.
        val execution = executeOverWifi { connection ->
            AbMateLogFilePuller(context, connection.isP2p)
                .pull(connection.endpointAddress, targetDir)
                .mapError { WKFileTransferException(errorCode = 6, cause = it) }
        }
        return execution.observable
            .doFinally { abMate.turnOffSubSystem().onErrorComplete().subscribe() }
            .withDisconnectAndRetry(execution.session)
    }

    /**
     * Uploads the firmware over Wi-Fi in Ota mode, then follows the device's install state.
     * publish shares the install stream, so transfer progress runs only until the first install
     * state arrives, and both feed one progress stream. Unlike the pull methods, this chain turns
     * the subsystem off only on error or disposal, not on normal completion.
     */
    fun ota(file: File): Observable<Int> {
        // Share of the 0..100 progress bar given to the upload: 99 below 2 MiB (2,097,152 bytes),
        // otherwise 20, leaving the rest to install progress.
        val transferWeight = if (file.length() < 2 * 1024 * 1024) {
            99
        } else {
            20
        }
        // With weight 20, upload progress 50 maps to 50*20/100 = 10; with weight 99 it maps to 49.
        val _transfer = executeOverWifi(mode = AbMateWifiConnector.Mode.Ota) { connection ->
            AbMateQzOtaDownloading(abMate).execute(connection.ownerIp, file)
        }
        // Keep transfer progress below 100 because the install is still pending.
        val transfer = _transfer.observable
            .map { progress -> (progress * transferWeight / 100).coerceAtMost(99) }

        // Map the device OTA state: 1 is skipped, 2 reports install progress, 3 completes and 255 fails.
        val installing = abMate.repository.cameraOtaState
            .toObservable()
            .filter { state -> state.state != 1 }
            .takeUntil { state -> state.state == 3 || state.state == 255 }
            .concatMap { state ->
                when (state.state) {
                    // Install progress is placed after the upload share. Weight 20 and progress 50
                    // give 20 + 50*80/100 = 60. With weight 99 the value stays at 99 until state
                    // 3.
                    2 -> Observable.just((transferWeight + state.progress * (100 - transferWeight) / 100).coerceAtMost(99))
                    3 -> Observable.just(100)
                    // This error ends the install stream and, through publish, the merged stream
                    // too, so withRetry sees it.
                    255 -> Observable.error(AbMateQzOtaDownloading.otaException(state.errorCode))
                    else -> Observable.empty()
                }
            }

        // Transfer progress stops as soon as the device reports an install state.
        return installing
            .publish { shared -> Observable.merge(transfer.takeUntil(shared), shared) }
            .doOnError { abMate.turnOffSubSystem().onErrorComplete().subscribe() }
            .doOnDispose { abMate.turnOffSubSystem().onErrorComplete().subscribe() }
            .withDisconnectAndRetry(_transfer.session)
    }

    /**
     * The connector kinds that both the phone and the device allow, computed once per session.
     */
    internal data class WifiCapabilities(
        val localHotspot: Boolean,
        val station: Boolean,
        val p2p: Boolean,
    ) {
        /**
         * True when a connector other than LocalHotspot exists, which lets withRetry drop
         * LocalHotspot instead of failing the transfer.
         */
        fun hasAlternativeToLocalHotspot(): Boolean = station || p2p
    }

    internal enum class WifiConnectorKind {
        LocalHotspot,
        Station,
        P2p
    }

    internal class WifiTransferSession(
        val capabilities: WifiCapabilities,
        val mode: AbMateWifiConnector.Mode,
    ) {
        /**
         * Only logged; it counts subscriptions to the execution Observable.
         */
        val attemptCount = AtomicInteger(0)

        // Consecutive LocalHotspot errors that suggest disabling Wi-Fi; the transfer fails once it reaches the threshold.
        var consecutiveWifiConflictCount: Int = 0

        // Index into the connector sequence, advanced on each non-busy retry.
        val connectorCount = AtomicInteger(0)

        // Set once LocalHotspot should be skipped for the rest of the session.
        val skipLocalHotspot = AtomicBoolean(false)
    }

    /**
     * Pairs the cold transfer Observable with the session that its retry operators must share.
     */
    internal data class WifiExecution<T : Any>(
        val observable: Observable<T>,
        val session: WifiTransferSession,
    )

    internal fun resolveWifiCapabilities(): WifiCapabilities {
        /**
         * Uses 6 when the repository has no wifiSupport value yet. LocalHotspot also needs API 26
         * and Station needs API 29, and sdkInt is read at each call.
         */
        val wifiSupport = abMate.repository.wifiSupport.value ?: 6
        return WifiCapabilities(
            localHotspot = sdkInt >= Build.VERSION_CODES.O && FlagUtil.isFlagEnabled(wifiSupport, 1),
            station = sdkInt >= Build.VERSION_CODES.Q && FlagUtil.isFlagEnabled(wifiSupport, 2),
            p2p = FlagUtil.isFlagEnabled(wifiSupport, 4),
        )
    }

    /**
     * Returns the kinds in preference order, leaving out unsupported ones. Rtsp mode with all
     * three kinds available and skipLocalHotspot set gives [P2p, Station]; PullFile mode with only
     * p2p gives [P2p].
     */
    internal fun buildConnectorSequence(
        caps: WifiCapabilities,
        skipLocalHotspot: Boolean,
        mode: AbMateWifiConnector.Mode,
    ): List<WifiConnectorKind> {
        val orderedKinds = if (mode is AbMateWifiConnector.Mode.Rtsp) {
            listOf(WifiConnectorKind.LocalHotspot, WifiConnectorKind.P2p, WifiConnectorKind.Station)
        } else {
            listOf(WifiConnectorKind.P2p, WifiConnectorKind.Station, WifiConnectorKind.LocalHotspot)
        }
        return orderedKinds.filter { kind ->
            when (kind) {
                WifiConnectorKind.LocalHotspot -> !skipLocalHotspot && caps.localHotspot
                WifiConnectorKind.P2p -> caps.p2p
                WifiConnectorKind.Station -> caps.station
            }
        }
    }

    internal fun createConnector(kind: WifiConnectorKind): AbMateWifiConnector = when (kind) {
        WifiConnectorKind.LocalHotspot -> AbMateWifiLocalHotspotConnector(connector)
        WifiConnectorKind.P2p -> AbMateWifiP2pConnector(connector)
        WifiConnectorKind.Station -> AbMateWifiStationConnector(connector)
    }

    internal fun getAbMateWifiConnector(session: WifiTransferSession): AbMateWifiConnector {
        val sequence = buildConnectorSequence(session.capabilities, session.skipLocalHotspot.get(), session.mode)
        // Thrown inside Observable.create, this reaches the subscriber as onError, and withRetry
        // rethrows it without retrying.
        if (sequence.isEmpty()) {
            throw WKUnsupportedException()
        }
        // connectorCount grows without bound, so the modulo wraps it: sequence [P2p, Station,
        // LocalHotspot] with count 4 picks Station. The sequence is rebuilt on each call, so
        // setting skipLocalHotspot shortens it and shifts which kind a given count selects.
        val kind = sequence[session.connectorCount.get() % sequence.size]
        Timber.tag(TAG).i("create connector:$kind")
        return createConnector(kind)
    }

    internal fun <T : Any> executeOverWifi(
        mode: AbMateWifiConnector.Mode = AbMateWifiConnector.Mode.PullFile,
        action: (connection: AbMateWifiConnector.Connection) -> Observable<T>,
    ): WifiExecution<T> {
        // The session is built once per call, not per subscription, so retries share its counters
        // and flags.
        val session = WifiTransferSession(capabilities = resolveWifiCapabilities(), mode = mode)

        // Everything inside runs on each subscription, so every retry builds a fresh connector and
        // connection.
        val result = Observable.create<T> { emitter ->
            if (emitter.isDisposed) return@create
            if (!compat.isSupport()) {
                emitter.tryOnError(WKUnsupportedException())
                return@create
            }

            val wifiConnector = getAbMateWifiConnector(session)
            Timber.tag(TAG).i("attempt %d, connectorCount %d, wifiConnector: %s", session.attemptCount.getAndIncrement(), session.connectorCount.get(), wifiConnector::class.java.simpleName)

            // Holds both the connection and action subscriptions, so disposing the emitter tears
            // down both and closes the link.
            val storeDisposable = CompositeDisposable()
            emitter.setDisposable(storeDisposable)

            storeDisposable.add(
                wifiConnector.establishConnection(mode)
                    .subscribe({ connection ->
                        if (emitter.isDisposed) return@subscribe
                        Timber.tag(TAG).i("wifi connected ownerIp:%s endpointAddress:%s", connection.ownerIp, connection.endpointAddress)
                        // The action subscription goes into the same container, so disposal during
                        // a transfer also stops the action.
                        storeDisposable.add(
                            action(connection).subscribe(
                                { event ->
                                    if (!emitter.isDisposed) {
                                        emitter.onNext(event)
                                    }
                                },
                                { error -> emitter.tryOnError(error) },
                                {
                                    if (!emitter.isDisposed) {
                                        emitter.onComplete()
                                    }
                                },
                            )
                        )
                    }, { error ->
                        Timber.tag(TAG).w(error, "wifi connection failed")
                        // Connection errors go straight to the subscriber, so withRetry can pick
                        // another connector.
                        emitter.tryOnError(error)
                    })
            )
        }
        return WifiExecution(result, session)
    }

    internal fun <T : Any> Observable<T>.withDisconnect(): Observable<T> {
        // defer reads connectorState at subscription time. startWithItem makes an already
        // disconnected device abort at once instead of waiting for a state change.
        val disconnect = Observable.defer {
            connector.observeConnectorState()
                .startWithItem(connector.connectorState)
        }
            .filter { state -> state != ConnectorState.CONNECTED }
            .take(1)
            .doOnNext { Timber.tag(TAG).w("device disconnected: %s, abort wifi action", it) }
            .flatMap<T> { Observable.error(WKFileTransferException(errorCode = 9)) }
        // takeUntil forwards the error from the disconnect stream, ending the transfer with code
        // 9, which withRetry rethrows without retrying.
        return this.takeUntil(disconnect)
    }

    // Whether the error is a LocalHotspot failure that suggests turning off the phone's Wi-Fi.
    internal fun isSuggestDisableWifi(error: Throwable): Boolean {
        // Only the direct cause is checked, not anything deeper in the chain.
        return (error as? WKOperationException)?.cause is LocalHotspotConnector.LocalHotspotException
                && (error.cause as LocalHotspotConnector.LocalHotspotException).suggestDisableWifi
    }

    /**
     * Walks the whole cause chain, so a code 10 wrapped in other exceptions still counts as busy.
     */
    internal fun isErrorBusy(error: Throwable): Boolean {
        var cur: Throwable? = error
        while (cur != null) {
            if (cur is WKFileTransferException && cur.errorCode == 10) {
                return true
            }
            cur = cur.cause
        }
        return false
    }

    /**
     * Resubscribes the upstream after a retryable error. The zipped range supplies attempt numbers
     * 1..MAX_RETRY_COUNT+1, and throwing inside the zip function ends the stream with that error.
     */
    internal fun <T : Any> Observable<T>.withRetry(session: WifiTransferSession): Observable<T> {
        return this.retryWhen { errors ->
            errors.zipWith(Observable.range(1, MAX_RETRY_COUNT + 1)) { error, retryAttempt ->
                Timber.tag(TAG).w(error, "retry error")
                if (error is WKUnsupportedException) {
                    throw error
                }
                if (error is WKFileTransferException) {
                    when (error.errorCode) {
                        // These codes, including code 9 from withDisconnect, end the transfer at
                        // once.
                        1, 5, 8, 9 -> throw error
                    }
                }
                if (isSuggestDisableWifi(error)) {
                    if (session.capabilities.hasAlternativeToLocalHotspot()) {
                        // Another connector is available, so skip LocalHotspot instead of counting the conflict.
                        session.skipLocalHotspot.set(true)
                        session.consecutiveWifiConflictCount = 0
                        Timber.tag(TAG).i("suggestDisableWifi, skip LocalHotspot on next attempt")
                    } else {
                        // Without an alternative connector, two conflicts in a row (the threshold)
                        // become code 13.
                        session.consecutiveWifiConflictCount++
                        if (session.consecutiveWifiConflictCount >= LOCAL_HOTSPOT_WIFI_ERROR_THRESHOLD) {
                            throw WKFileTransferException(errorCode = 13, cause = error)
                        }
                    }
                } else {
                    // Any other error resets the consecutive conflict count.
                    session.consecutiveWifiConflictCount = 0
                }
                // Attempt 4 is the fourth error, so at most three retries follow the first try.
                if (retryAttempt > MAX_RETRY_COUNT) {
                    Timber.tag(TAG).e(error, "retries exhausted")
                    throw error
                }
                // A busy device keeps the same connector; other errors rotate to the next one.
                val isBusy = isErrorBusy(error)
                if (!isBusy) {
                    session.connectorCount.incrementAndGet()
                }
                retryAttempt
            }.flatMap { retryAttempt ->
                val delaySeconds = RETRY_BASE_DELAY_SECONDS shl (retryAttempt - 1)
                Timber.tag(TAG).i("retry %d/%d after %ds", retryAttempt, MAX_RETRY_COUNT, delaySeconds)
                Observable.timer(delaySeconds, TimeUnit.SECONDS)
            }
        }
    }

    internal fun <T : Any> Observable<T>.withDisconnectAndRetry(session: WifiTransferSession): Observable<T> {
        // withDisconnect sits inside the retry, so its code 9 error passes through withRetry's
        // rules, which rethrow it.
        return this.withDisconnect().withRetry(session)
    }

    override fun deleteFile(path: String): Completable {
        return abMate.deleteMediaFileInternal(path).flatMapCompletable {
            // The device reports 1 on success; any other value becomes WKOperationException.
            if (it == 1) {
                Completable.complete()
            } else {
                Completable.error(WKOperationException())
            }
        }
    }

    override fun clearFile(): Completable {
        return abMate.clearMediaFileInternal().flatMapCompletable {
            if (it == 1) {
                Completable.complete()
            } else {
                Completable.error(WKOperationException())
            }
        }
    }

    /**
     * Never emits, completes or fails.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    /**
     * The action emits the endpoint address once and never completes, which keeps the link open
     * until the subscriber disposes. Only withRetry is applied, so a device disconnect does not
     * end this stream.
     */
    override fun rtsp(quality: Int): Observable<String> {
        if (!compat.isSupportRtsp()) {
            return Observable.error(WKUnsupportedException())
        }
        val execution = executeOverWifi(mode = AbMateWifiConnector.Mode.Rtsp(quality)) { connection ->
            Observable.just(connection.endpointAddress)
                .concatWith(Observable.never())
        }
        return execution.observable
            .doFinally { abMate.turnOffSubSystem().onErrorComplete().subscribe() }
            .withRetry(execution.session)
    }

    internal companion object {
        private const val TAG = "AbMate#File"
        /**
         * Mutable, and read by resolveWifiCapabilities for each new session, so changing it
         * changes which connectors are allowed.
         */
        internal var sdkInt = Build.VERSION.SDK_INT
        internal const val MAX_RETRY_COUNT = 3
        internal const val RETRY_BASE_DELAY_SECONDS = 4L
        internal const val LOCAL_HOTSPOT_WIFI_ERROR_THRESHOLD = 2
    }
}
