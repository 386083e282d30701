/*
 * Starts a local-only Wi-Fi hotspot and reports its SSID, password and this device's own IPv4
 * address on it. establishConnection takes a snapshot of the local IPv4 addresses, then subscribes
 * to startHotspot, which wraps the platform callback in an Observable that emits credentials once
 * a reservation exists. Each set of credentials is handed to resolveOwnerIp, which polls the
 * interfaces until an address appears that was not in the snapshot. The reservation sits in a
 * one-slot array guarded by a lock, so cancellation, failure callbacks and a late start close it
 * at most once.
 */
package com.pritezo.wearkit.base.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * 使用 [WifiManager.startLocalOnlyHotspot] 启动本地 Hotspot。
 */
class LocalHotspotConnector(val context: Context) {

    companion object {
        const val TAG = "WK#LocalHotspot"
        /**
         * Upper bound for resolveOwnerIp's polling. At one poll every 200 ms this allows about 25
         * polls.
         */
        internal const val RESOLVE_IP_TIMEOUT_SECONDS = 5L

        /**
         * True only for the generic and no-channel error codes. onFailed combines this with Wi-Fi
         * being enabled to decide suggestDisableWifi.
         */
        fun isRecoverableReason(reason: Int): Boolean {
            return reason == WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC
                    || reason == WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL
        }
    }

    data class Connection(
        val ssid: String,
        val password: String,
        val ownerIp: String,
    )

    internal data class HotspotCredentials(
        val ssid: String,
        val password: String,
    )

    /**
     * suggestDisableWifi is set to true only by onFailed. Every other error path leaves it false.
     */
    class LocalHotspotException(
        override val message: String,
        val suggestDisableWifi: Boolean = false
    ) : RuntimeException(message)

    /**
     * 建立 Hotspot 连接。每次订阅都会创建新的 Hotspot，取消订阅时关闭。
     */
    fun establishConnection(): Observable<Connection> {
        /**
         * defer makes each subscription take its own address snapshot immediately before starting
         * the hotspot. Addresses that appear after that point can then be attributed to the
         * hotspot.
         */
        return Observable.defer {
            val initialAddresses = getLocalIpv4Addresses()
            // If startHotspot emitted again, switchMap would drop the pending resolution.
            // Appending never keeps the inner stream open after its single Connection, so the
            // result does not complete and ends only through disposal or an error.
            startHotspot()
                .switchMap { credentials ->
                    resolveOwnerIp(initialAddresses)
                        .map { ownerIp ->
                            Timber.tag(TAG).i(
                                "started, ssid:%s ownerIp:%s",
                                credentials.ssid,
                                ownerIp,
                            )
                            Connection(
                                ssid = credentials.ssid,
                                password = credentials.password,
                                ownerIp = ownerIp,
                            )
                        }
                        .toObservable()
                        .concatWith(Observable.never<Connection>())
                }
        }
    }

    internal fun startHotspot(): Observable<HotspotCredentials> {
        return Observable.create { emitter ->
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callbackHandler = Handler(Looper.getMainLooper())
            // Single mutable holder shared by the local stopHotspot, the callbacks and the
            // cancellable. Its monitor serializes setting and clearing it.
            val reservationRef = arrayOfNulls<WifiManager.LocalOnlyHotspotReservation>(1)

            // Releases the current reservation once, ignoring close failures.
            fun stopHotspot() {
                // The slot is read and cleared under the lock, so only the first caller receives
                // the reservation to close. Later callers find null and return early, and close
                // runs outside the lock.
                val reservation = synchronized(reservationRef) {
                    val current = reservationRef[0] ?: return
                    reservationRef[0] = null
                    current
                }
                try {
                    reservation.close()
                } catch (e: Exception) {
                }
            }

            // Registered before the start call, so disposal at any later moment releases whatever
            // reservation exists by then.
            emitter.setCancellable {
                Timber.tag(TAG).i("stop")
                stopHotspot()
            }

            try {
                Timber.tag(TAG).i("start")
                // The callbacks run on the main looper through callbackHandler, not on the
                // subscribing thread.
                wifiManager.startLocalOnlyHotspot(
                    object : WifiManager.LocalOnlyHotspotCallback() {
                        override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                            // The reservation is stored before the disposal check so that
                            // stopHotspot can find and close it if the subscriber has already
                            // left.
                            synchronized(reservationRef) { reservationRef[0] = reservation }
                            if (emitter.isDisposed) {
                                stopHotspot()
                                return
                            }
                            val ssid: String?
                            val password: String?
                            if (android.os.Build.VERSION.SDK_INT >= 33) {
                                val config = reservation.softApConfiguration
                                @Suppress("DEPRECATION")
                                ssid = config.ssid
                                password = config.passphrase
                            } else {
                                val config = reservation.wifiConfiguration
                                // 即使 config 为 null 也如实汇报 ssid:%s password:%s null，
                                // 方便排查（当前针对该 null 走 "config empty" 的 LocalHotspotException）。
                                ssid = config?.SSID
                                password = config?.preSharedKey
                            }
                            // A missing SSID or password is an error. The logged password is
                            // printed as is when null or empty, and as "***" otherwise.
                            if (ssid.isNullOrEmpty() || password.isNullOrEmpty()) {
                                Timber.tag(TAG).w(
                                    "config empty, ssid:%s password:%s",
                                    ssid,
                                    if (password.isNullOrEmpty()) password else "***"
                                )
                                stopHotspot()
                                // tryOnError only delivers the error if the emitter is still live.
                                // If it is already disposed, the error is dropped rather than
                                // passed to the global handler.
                                emitter.tryOnError(
                                    LocalHotspotException("LocalHotspot config empty")
                                )
                                return
                            }
                            // Emits the credentials without completing, so the stream stays open
                            // while the hotspot runs.
                            emitter.onNext(HotspotCredentials(ssid, password))
                        }

                        // A stop reported by the platform after starting ends the stream with an
                        // error, after releasing the reservation.
                        override fun onStopped() {
                            Timber.tag(TAG).w("stopped unexpectedly")
                            stopHotspot()
                            emitter.tryOnError(LocalHotspotException("LocalHotspot stopped unexpectedly"))
                        }

                        override fun onFailed(reason: Int) {
                            // Example: ERROR_NO_CHANNEL with Wi-Fi on gives true. The same reason
                            // with Wi-Fi off gives false, and so does any reason that
                            // isRecoverableReason rejects.
                            val suggestDisableWifi = isRecoverableReason(reason) && wifiManager.isWifiEnabled
                            Timber.tag(TAG).w(
                                "start failed, reason:%d, wifiEnabled:%s, activeWifi:%s, associated:%s, errorWifiEnabled:%s",
                                reason,
                                wifiManager.isWifiEnabled,
                                isActiveNetworkWifi(connectivityManager),
                                isWifiConnected(wifiManager),
                                suggestDisableWifi
                            )
                            stopHotspot()
                            emitter.tryOnError(
                                LocalHotspotException("LocalHotspot start failed: $reason", suggestDisableWifi)
                            )
                        }
                    },
                    callbackHandler,
                )
            } catch (t: Throwable) {
                // A synchronous throw from the start call releases any reservation and becomes the
                // stream's error.
                stopHotspot()
                emitter.tryOnError(t)
            }
        }
    }

    /**
     * Used only for the failure log. A missing active network or missing capabilities gives false.
     */
    private fun isActiveNetworkWifi(cm: ConnectivityManager): Boolean {
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Counts as associated only when the supplicant state is COMPLETED. Disabled Wi-Fi or missing
     * connection info gives false.
     */
    private fun isWifiConnected(wm: WifiManager): Boolean {
        if (!wm.isWifiEnabled) {
            return false
        }
        @Suppress("DEPRECATION")
        val wifiInfo = wm.connectionInfo ?: return false
        return wifiInfo.supplicantState == SupplicantState.COMPLETED
    }

    private fun resolveOwnerIp(initialAddresses: Set<String>): Single<String> {
        // Polls every 200 ms on the io scheduler, with the first check after 200 ms.
        return Observable.interval(200, TimeUnit.MILLISECONDS, Schedulers.io())
            .map {
                val current = getLocalIpv4Addresses()
                // Set difference: with a snapshot of {A} and current addresses {A, B}, this yields
                // B. If several addresses are new, the first in iteration order is taken.
                val newAddresses = current - initialAddresses
                // The empty string marks "nothing new yet" and is filtered out on the next step.
                newAddresses.firstOrNull() ?: ""
            }
            .filter { it.isNotEmpty() }
            .firstOrError()
            .timeout(RESOLVE_IP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .onErrorResumeNext {
                // Any error, including the timeout after RESOLVE_IP_TIMEOUT_SECONDS, is replaced
                // with a LocalHotspotException.
                Single.error(
                    LocalHotspotException(
                        "LocalHotspot failed to resolve hotspot owner IP"
                    )
                )
            }
    }

    internal fun getLocalIpv4Addresses(): Set<String> {
        return try {
            // A null enumeration is treated as an empty list.
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            val candidates = interfaces.filter { it.isUp && !it.isLoopback }
            for (iface in candidates) {
                // Logs every address on each candidate interface, including IPv6 ones, for
                // diagnosis only.
                val addrs = iface.inetAddresses.toList().map { it.hostAddress }
                Timber.tag(TAG).i("interface: %s, addrs:%s", iface.name, addrs)
            }
            // Keeps only IPv4 addresses, with duplicates across interfaces merged into the set.
            candidates
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress }
                .filterNotNull()
                .toSet()
                .also { Timber.tag(TAG).i("ipv4 addresses: %s", it) }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "getLocalIpv4Addresses failed")
            // Returns an empty set on failure. As the initial snapshot, this makes any address
            // found later count as new; during polling, that tick simply finds nothing new.
            emptySet()
        }
    }
}
