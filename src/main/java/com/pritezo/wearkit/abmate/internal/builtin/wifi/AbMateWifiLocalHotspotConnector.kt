/*
 * Connects through a hotspot from LocalHotspotConnector, then sends its SSID and password to the
 * device, starts the requested mode and waits for the endpoint address.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

internal class AbMateWifiLocalHotspotConnector(connector: InternalConnector) :
    AbMateWifiConnector(connector) {

    companion object {
        internal const val HOTSPOT_CONNECT_TIMEOUT_SECONDS = 60L
        /**
         * Non-negative, so waitEndpointAddress enforces a 30-second limit.
         */
        internal const val WAIT_FILE_ADDRESS_TIMEOUT_SECONDS = 30L
    }

    /**
     * Each hotspot connection is switch-mapped, which cancels the work started for an earlier one;
     * the setup chain emits one non-P2P Connection, then stays open through never so the merged
     * failure monitor can still fail the stream later.
     */
    override fun establishConnection(mode: Mode): Observable<Connection> {
        return LocalHotspotConnector(context)
            .establishConnection()
            .mapError { error ->
                if (error is LocalHotspotConnector.LocalHotspotException) {
                    // Only LocalHotspotException is wrapped; other errors pass through unchanged.
                    WKOperationException(cause = error)
                } else error
            }
            .timeout(Observable.timer(HOTSPOT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Only the first hotspot connection must arrive within 60 seconds, otherwise the
                // stream fails with TimeoutException; later items never time out.
                Observable.never<Any>()
            }
            .switchMap { conn ->
                Observable.merge(
                    abMate.setWifiConfigInternal(0, conn.ssid, conn.password, 0)
                        .andThen(startMode(mode))
                        .andThen(waitEndpointAddress(mode, WAIT_FILE_ADDRESS_TIMEOUT_SECONDS))
                        .map { endpointAddress ->
                            Connection(
                                isP2p = false,
                                ownerIp = conn.ownerIp,
                                endpointAddress = endpointAddress
                            )
                        }
                        .toObservable()
                        .concatWith(Observable.never()),
                    monitorWifiConfigStateFailure()
                )
            }
    }
}
