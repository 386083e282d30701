/*
 * Sets up a Wi-Fi Direct link to the device. It sends a type 2 config with a random SSID, starts
 * the mode, then waits for the device's Wi-Fi Direct to open and report its address. It then joins
 * the group through P2pConnector and, alongside, waits for the endpoint address, emitting each
 * pair as a P2P Connection.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.wifi.P2pConnector
import io.reactivex.rxjava3.core.Observable
import java.util.Random
import java.util.concurrent.TimeUnit

internal class AbMateWifiP2pConnector(connector: InternalConnector) : AbMateWifiConnector(connector) {

    override fun establishConnection(mode: Mode): Observable<Connection> {
        val prefix = "AiGlassDb_"
        // nextInt(10000) yields 0..9999, so the SSID ends in one to four digits, for example the
        // prefix followed by 42.
        val ssid = prefix + Random().nextInt(100_00)

        // Config type 2: Wi-Fi direct (P2P)
        return abMate.setWifiConfigInternal(2, ssid, "", 0)
            .andThen(startMode(mode))
            .andThen(waitWifiDirectOpen())
            .andThen(waitWifiDirectAddress())
            .flatMapObservable { address ->
                return@flatMapObservable Observable.combineLatest(
                    P2pConnector(context).establishConnection(address, ssid).mapError {
                        // Only P2P failures are wrapped as WKOperationException; any other error
                        // passes through unchanged.
                        when (it) {
                            is P2pConnector.P2pException -> WKOperationException(cause = it)
                            else -> it
                        }
                    },
                    waitEndpointAddress(mode, -1L).toObservable(),
                    { ownerIp, endpointAddress ->
                        Connection(
                            isP2p = true,
                            ownerIp = ownerIp,
                            endpointAddress = endpointAddress
                        )
                    })
                    // Only the first connection is bounded by the timeout
                    .timeout(Observable.timer(P2P_COMBINE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        // Later emissions get a never-firing indicator, so the stream fails with a
                        // TimeoutException only if no first Connection arrives within 120 s.
                        Observable.never<Any>()
                    }
            }
            .mergeWith(monitorWifiConfigStateFailure())
    }

    companion object {
        internal const val P2P_COMBINE_TIMEOUT_SECONDS = 120L
    }
}
