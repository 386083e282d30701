/*
 * Shared steps for connectors that bring up a Wi-Fi link through ABMateManager and report a
 * Connection carrying the endpoint address it publishes. The hotspot subclass chains startMode,
 * waitEndpointAddress and monitorWifiConfigStateFailure inside establishConnection. Each wait
 * takes the first qualifying value from an abMate.repository stream.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import android.app.Application
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

abstract class AbMateWifiConnector(val connector: InternalConnector) {

    val context: Application = connector.application
    val abMate: ABMateManager = connector.abMateManager

    abstract fun establishConnection(mode: Mode = Mode.PullFile): Observable<Connection>

    data class Connection(
        val isP2p: Boolean,
        val ownerIp: String,
        val endpointAddress: String,
    )

    sealed class Mode {
        object PullFile : Mode()
        object Ota : Mode()
        // quality defaults to -1 and is passed as is to startRtspInternal.
        class Rtsp(val quality: Int = -1) : Mode()
    }

    fun waitWifiDirectOpen(): Completable {
        // Completes on the first state equal to 2; fails with TimeoutException after 30 seconds,
        // or with NoSuchElementException if the stream ends first.
        return abMate.repository.wifiConfigState
            .filter { it == 2 }
            .firstOrError()
            .timeout(30, TimeUnit.SECONDS)
            .ignoreElement()
    }

    fun waitWifiDirectAddress(): Single<String> {
        return abMate.repository.wifiDirectAddress
            .filter { it.isNotEmpty() }
            .firstOrError()
            .timeout(30, TimeUnit.SECONDS)
    }

    /**
     * A negative [timeoutSeconds] waits without a timeout.
     */
    fun waitEndpointAddress(mode: Mode, timeoutSeconds: Long): Single<String> {
        val observable = when (mode) {
            Mode.PullFile -> abMate.repository.wifiFileAddress.filter { it.isNotEmpty() }
            // Unlike the other modes, Ota takes the first file address without skipping empty
            // values.
            Mode.Ota -> abMate.repository.wifiFileAddress
            is Mode.Rtsp -> abMate.repository.wifiRtspAddress.filter { it.isNotEmpty() }
        }.firstOrError()
        // For example, timeoutSeconds = 30 adds a 30-second timeout, while -1 leaves the Single
        // waiting until a value arrives or the stream ends.
        return if (timeoutSeconds < 0) {
            observable
        } else {
            observable.timeout(timeoutSeconds, TimeUnit.SECONDS)
        }
    }

    fun monitorWifiConfigStateFailure(): Observable<Connection> {
        // Emits nothing while states are acceptable; the first state of 0, 4 or 5 becomes a
        // WKOperationException naming that state, so merging this stream into a connection
        // pipeline makes that pipeline fail.
        return abMate.repository.wifiConfigState
            .filter { state ->
                state == 0
                        || state == 4
                        || state == 5
            }
            .firstOrError()
            .flatMapObservable {
                Observable.error(WKOperationException(cause = IllegalStateException("wifiConfigState=$it")))
            }
    }

    /**
     * See [ABMateManager.startPullFileInternal], [ABMateManager.startOtaInternal], [ABMateManager.startRtspInternal]
     */
    fun startMode(mode: Mode): Completable {
        return when (mode) {
            Mode.PullFile -> abMate.startPullFileInternal()
            Mode.Ota -> abMate.startOtaInternal("")
            is Mode.Rtsp -> abMate.startRtspInternal(mode.quality)
        }
    }
}
