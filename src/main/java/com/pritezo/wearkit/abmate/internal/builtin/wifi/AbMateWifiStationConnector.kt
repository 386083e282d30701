/*
 * Joins the device's own hotspot as a station. The SSID comes from the device address and the
 * password is random; both are sent as a type 1 config before the mode starts. Once config state 1
 * arrives with any reported BSSID, it connects through WifiStationConnector after a short pause.
 * It then pairs each owner IP with the endpoint address into a non-P2P Connection, while the
 * failure monitor runs merged alongside.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.rx.listenThen
import com.pritezo.wearkit.base.wifi.WifiStationConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

private const val TAG = "AbMate#WifiStation"

internal class AbMateWifiStationConnector(connector: InternalConnector) : AbMateWifiConnector(connector) {

    override fun establishConnection(mode: Mode): Observable<Connection> {
        val ssid = buildStationSsid(connector.device?.address)
        val password = generateStationPassword()
        // waitBssid is built before the config is sent and is handed to listenThen together with
        // the config-and-start Completable and a limit of 30 000 ms.
        val waitBssid = waitDeviceHotspotOpenWithOptionalBssid()

        // Config type 1: station
        return waitBssid.listenThen(
            abMate.setWifiConfigInternal(1, ssid, password, 0)
                .andThen(startMode(mode)),
            TimeUnit.SECONDS.toMillis(WAIT_DEVICE_HOTSPOT_TIMEOUT_SECONDS)
        ).flatMapObservable { bssid ->
            Timber.tag(TAG).i("hotspot open, bssid:%s", bssid.ifEmpty { "none" })

            // Waits 1500 ms after the hotspot reports open before connecting. An empty BSSID is
            // passed as null, and station-connector errors become WKOperationException.
            val connectHotSpot = Completable.timer(
                HOTSPOT_READY_WAIT_MS,
                TimeUnit.MILLISECONDS
            ).andThen(
                WifiStationConnector(context).establishConnectionWithRetry(ssid, password, bssid.ifEmpty { null })
                    .map { it.ownerIp }
                    .mapError {
                        when (it) {
                            is WifiStationConnector.WifiStationException -> WKOperationException(cause = it)
                            else -> it
                        }
                    }
                    .timeout(
                        Observable.timer(
                            STATION_CONNECT_TIMEOUT_SECONDS,
                            TimeUnit.SECONDS
                        )
                    ) {
                        // Only the first owner IP must arrive within 60 s; later ones are never
                        // timed out.
                        Observable.never<Any>()
                    }
            )

            val waitEndpointAddress = waitEndpointAddress(
                mode,
                WAIT_FILE_ADDRESS_TIMEOUT_SECONDS
            ).toObservable()

            // Emits once both the owner IP and the endpoint address exist, and again whenever
            // either one changes.
            return@flatMapObservable Observable.combineLatest(
                connectHotSpot,
                waitEndpointAddress
            ) { ownerIp: String, endpointAddress: String ->
                Connection(isP2p = false, ownerIp = ownerIp, endpointAddress = endpointAddress)
            }
        }.mergeWith(monitorWifiConfigStateFailure())
    }

    private fun generateStationPassword(): String {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val random = SecureRandom()
        // Uses only the length of STATION_PASSWORD (8) and draws that many characters from 62
        // letters and digits with SecureRandom.
        return (1..STATION_PASSWORD.length).map { chars[random.nextInt(chars.size)] }.joinToString("")
    }

    private fun waitDeviceHotspotOpenWithOptionalBssid(): Single<String> {
        // startWithItem gives withLatestFrom a value at once, so state 1 is never dropped. It
        // yields the latest non-empty address, or an empty string if none has come yet. If the
        // state stream ends without a 1, firstOrError fails.
        val optionalBssid = abMate.repository.wifiDirectAddress
            .filter { it.isNotEmpty() }
            .startWithItem("")

        // State 1: device hotspot open
        return abMate.repository.wifiConfigState
            .filter { it == 1 }
            .withLatestFrom(optionalBssid) { _, bssid -> bssid }
            .firstOrError()
    }

    companion object {
        internal const val STATION_SSID_PREFIX = "AiGlass"
        internal const val STATION_SSID_FALLBACK = "AiGlassUnknown"
        internal const val STATION_PASSWORD = "12345678"
        internal const val HOTSPOT_READY_WAIT_MS = 1500L
        internal const val WAIT_DEVICE_HOTSPOT_TIMEOUT_SECONDS = 30L
        internal const val WAIT_FILE_ADDRESS_TIMEOUT_SECONDS = 30L
        internal const val STATION_CONNECT_TIMEOUT_SECONDS = 60L

        /**
         * Strips colons and dashes and uppercases the rest, so aa:bb:cc:dd:ee:ff gives
         * AiGlassAABBCCDDEEFF. A null address, or one that is not exactly 12 hex characters such
         * as AB-CD, gives the fallback SSID.
         */
        internal fun buildStationSsid(deviceAddress: String?): String {
            val suffix = deviceAddress
                ?.replace(":", "")
                ?.replace("-", "")
                ?.uppercase()

            val valid = suffix != null &&
                suffix.isNotEmpty() &&
                suffix.length == 12 &&
                suffix.all { it.isDigit() || it in 'A'..'F' }

            if (!valid) {
                Timber.tag(TAG).w("invalid device address, fallback ssid:%s", STATION_SSID_FALLBACK)
                return STATION_SSID_FALLBACK
            }
            return "$STATION_SSID_PREFIX$suffix"
        }
    }
}
