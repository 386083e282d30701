package com.pritezo.wearkit.base.wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.pritezo.wearkit.base.wifi.WifiStationConnector.WifiStationException.Fatal
import com.pritezo.wearkit.base.wifi.WifiStationConnector.WifiStationException.Retryable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Connects the phone to a watch-hosted WiFi SoftAP.
 *
 * Designed for **Android 10+ only**. The caller must guard with
 * `Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q`.
 *
 * [establishConnection] returns a **cancellable** [Observable] that emits a
 * single [Connection] once the system has connected to the specified SoftAP, or
 * errors if the connection fails.
 *
 * On disposal (e.g. the downstream calls `dispose()`), the network callback is
 * unregistered and the process network binding is cleared.
 */
class WifiStationConnector(val context: Context) {

    companion object {
        internal const val TAG = "WK#WifiStation"

        @VisibleForTesting
        internal const val CONNECT_TIMEOUT_MS = 30_000
        @VisibleForTesting
        internal const val RESOLVE_IP_INTERVAL_MS = 200L
        @VisibleForTesting
        internal const val RESOLVE_IP_TIMEOUT_SECONDS = 5L
        @VisibleForTesting
        internal const val MAX_CONNECT_RETRIES = 3
        @VisibleForTesting
        internal const val CONNECT_RETRY_BASE_DELAY_MS = 500L

        /**
         * This is a var so tests can select either permission branch.
         */
        @VisibleForTesting
        internal var sdkInt = Build.VERSION.SDK_INT

        private val BSSID_PATTERN = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")
    }

    /**
     * Represents errors during the WiFi StationMode connection.
     *
     * [Retryable] errors are transient and may succeed on a subsequent attempt.
     * [Fatal] errors indicate a configuration or environment problem that
     * retrying will not fix.
     */
    sealed class WifiStationException(
        override val message: String,
        override val cause: Throwable? = null,
    ) : RuntimeException(message, cause) {

        /** Subset of [WifiStationException] that will not be fixed by retrying the connection.*/
        sealed class Fatal(
            message: String,
            cause: Throwable? = null,
        ) : WifiStationException(message, cause) {
            class PermissionDenied(message: String) : Fatal(message)
            class SsidEmpty : Fatal("SSID is empty")
            class NetworkLost : Fatal("WiFi network lost")
        }

        /** Subset of [WifiStationException] that may be resolved by retrying the connection. */
        sealed class Retryable(
            message: String,
            cause: Throwable? = null,
        ) : WifiStationException(message, cause) {
            class NetworkUnavailable : Retryable("WiFi network unavailable")
            class ResolveOwnerIpFailed(cause: Throwable) :
                Retryable("failed to resolve owner IP", cause)
        }
    }

    /** The result payload for a single successful connection emission. */
    data class Connection(val ownerIp: String)

    /**
     * The network callback used for a connection request, together with the function
     * that tears it down again.
     */
    internal data class NetworkSession(
        val callback: ConnectivityManager.NetworkCallback,
        val release: () -> Unit,
    )

    /**
     * Connects to the specified WiFi SoftAP and emits a [Connection]. Errors with
     * [WifiStationException.Fatal.PermissionDenied] if the required WiFi permission is missing.
     *
     * [ssid] may be provided with or without surrounding quotes; [bssid] is optional.
     *
     * When needed, [password] is used to generate a WPA2 Passphrase. The Observable's
     * disposal implicitly drops the active connection from the system, when needed.
     */
    fun establishConnection(
        ssid: String,
        password: String,
        bssid: String? = null,
    ): Observable<Connection> {
        val normalizedSsid = normalizeSsid(ssid)
        if (normalizedSsid.isEmpty()) {
            return Observable.error(WifiStationException.Fatal.SsidEmpty())
        }
        /**
         * Both checks fail the Observable before any callback is registered, so nothing needs
         * releasing.
         */
        checkWifiPermission()?.let { return Observable.error(it) }
        val normalizedBssid = normalizeBssid(bssid)

        return Observable.create { emitter ->
            val connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val session = openNetworkSession(connectivityManager, normalizedSsid, emitter)
            val release = session.release
            // The cancellable is set before requestNetwork so that a throw or an early dispose
            // still unregisters the callback and clears the process binding.
            emitter.setCancellable { release() }
            try {
                val request = buildNetworkRequest(normalizedSsid, password, normalizedBssid)
                Timber.tag(TAG).i("requestNetwork, ssid:%s bssid:%s", normalizedSsid, normalizedBssid ?: "none")
                connectivityManager.requestNetwork(request, session.callback, CONNECT_TIMEOUT_MS)
            } catch (e: Throwable) {
                emitter.tryOnError(e)
            }
        }
    }

    /**
     * Establishes a [Connection], retrying `establishConnection` with exponential backoff
     * up to [MAX_CONNECT_RETRIES] times when it fails with a [WifiStationException.Retryable] error.
     */
    fun establishConnectionWithRetry(
        ssid: String,
        password: String,
        bssid: String? = null,
    ): Observable<Connection> = Observable.defer { establishConnection(ssid, password, bssid) }
        .retryWhen { errors ->
            errors.zipWith(Observable.range(1, MAX_CONNECT_RETRIES + 1)) { error, attempt ->
                if (!isRetryableConnectError(error)) {
                    throw error
                }
                if (attempt > MAX_CONNECT_RETRIES) {
                    Timber.tag(TAG).w(error, "connect retries exhausted, ssid:%s", normalizeSsid(ssid))
                    throw error
                }
                // Attempts 1, 2 and 3 wait 500, 1000 and 2000 ms before resubscribing.
                val delayMs = connectRetryDelayMs(attempt)
                Timber.tag(TAG).i("connect retry %d/%d after %dms, ssid:%s", attempt, MAX_CONNECT_RETRIES, delayMs, normalizeSsid(ssid))
                attempt
            }.flatMap { attempt ->
                Observable.timer(connectRetryDelayMs(attempt), TimeUnit.MILLISECONDS, Schedulers.computation())
            }
        }

    /**
     * Returns a [WifiStationException.Fatal.PermissionDenied] if the permission needed to
     * request a WiFi network is missing, or null if it is granted.
     *
     * Used internally by [establishConnection].
     */
    @VisibleForTesting
    internal fun checkWifiPermission(): WifiStationException? {
        // API 33 and above need NEARBY_WIFI_DEVICES. Older versions need ACCESS_FINE_LOCATION.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).e("missing NEARBY_WIFI_DEVICES permission")
                return Fatal.PermissionDenied("NEARBY_WIFI_DEVICES permission required")
            }
        } else {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).e("missing ACCESS_FINE_LOCATION permission")
                return Fatal.PermissionDenied("ACCESS_FINE_LOCATION permission required")
            }
        }
        return null
    }

    @VisibleForTesting
    internal fun isRetryableConnectError(error: Throwable): Boolean =
        error is WifiStationException.Retryable

    @VisibleForTesting
    internal fun connectRetryDelayMs(attempt: Int): Long =
        CONNECT_RETRY_BASE_DELAY_MS * (1L shl (attempt - 1))

    /** Builds a [NetworkRequest] for a SoftAP identified by [normalizedSsid], [normalizedBssid], and an optional [password] (WPA2 PSK). */
    @VisibleForTesting
    internal fun buildNetworkRequest(
        normalizedSsid: String,
        password: String,
        normalizedBssid: String? = null,
    ): NetworkRequest {
        val builder = WifiNetworkSpecifier.Builder().setSsid(normalizedSsid)
        normalizedBssid?.let { builder.setBssid(MacAddress.fromString(it)) }
        // An empty password requests an open network with no passphrase.
        if (password.isNotEmpty()) builder.setWpa2Passphrase(password)
        return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(builder.build())
            .build()
    }

    /** Creates the network callback for [normalizedSsid] and the [NetworkSession.release] function that tears it down. */
    @VisibleForTesting
    internal fun openNetworkSession(
        connectivityManager: ConnectivityManager,
        normalizedSsid: String,
        emitter: ObservableEmitter<Connection>,
    ): NetworkSession {
        var boundNetwork: Network? = null
        var ownerDisposable: Disposable? = null
        var connected = false

        val callback = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                if (emitter.isDisposed) return
                val currentNetwork = boundNetwork
                // Only the first available network is bound. Later ones are ignored until onLost
                // clears boundNetwork.
                if (currentNetwork != null) return // Already bound, ignore

                boundNetwork = network
                // Bind process to the SoftAP network so all sockets route there
                connectivityManager.bindProcessToNetwork(network)

                ownerDisposable = waitForOwnerIp(connectivityManager, network)
                    .subscribe({ ownerIp ->
                        if (!emitter.isDisposed && boundNetwork == network && !connected) {
                            Timber.tag(TAG).i("connected, ssid:%s ownerIp:%s", normalizedSsid, ownerIp)
                            connected = true
                            // onComplete is never called, so the network stays held until the
                            // subscriber disposes or an error arrives.
                            emitter.onNext(Connection(ownerIp))
                        }
                    }, { error ->
                        if (!emitter.isDisposed && !connected) emitter.tryOnError(error)
                    })
            }

            override fun onLost(network: Network) {
                // Losses of networks other than the bound one are ignored. NetworkLost is Fatal,
                // so establishConnectionWithRetry does not retry a dropped link.
                if (boundNetwork != network) return
                ownerDisposable?.dispose()
                ownerDisposable = null
                boundNetwork = null
                Timber.tag(TAG).w("lost, ssid:%s", normalizedSsid)
                if (!emitter.isDisposed) {
                    emitter.tryOnError(Fatal.NetworkLost())
                }
            }

            // This fires when CONNECT_TIMEOUT_MS elapses or the request cannot be met. Only the
            // case where nothing was ever bound counts as retryable.
            override fun onUnavailable() {
                if (emitter.isDisposed) return
                val error = when {
                    connected -> {
                        Timber.tag(TAG).w("unavailable after connected, ssid:%s", normalizedSsid)
                        Fatal.NetworkLost()
                    }

                    boundNetwork != null -> {
                        ownerDisposable?.dispose()
                        ownerDisposable = null
                        boundNetwork = null
                        // The process is unbound here so sockets stop routing to a network that is
                        // no longer usable.
                        connectivityManager.bindProcessToNetwork(null)
                        Timber.tag(TAG).w("unavailable during connect, ssid:%s", normalizedSsid)
                        Fatal.NetworkLost()
                    }

                    else -> {
                        Timber.tag(TAG).w("unavailable, ssid:%s", normalizedSsid)
                        Retryable.NetworkUnavailable()
                    }
                }
                emitter.tryOnError(error)
            }
        }

        val release: () -> Unit = {
            Timber.tag(TAG).i("stop, ssid:%s", normalizedSsid)
            ownerDisposable?.dispose()
            ownerDisposable = null
            boundNetwork = null
            connected = false
            connectivityManager.bindProcessToNetwork(null)
            try {
                // This also runs when the callback was never registered, for example when
                // requestNetwork threw. In that case unregisterNetworkCallback throws, and the
                // exception is swallowed so teardown finishes.
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (_: Exception) {
            }
        }

        return NetworkSession(callback, release)
    }

    /**
     * Returns the first IPv4 link address of the network. It returns null when there are no link
     * properties or no IPv4 address.
     */
    @VisibleForTesting
    internal fun resolveOwnerIp(
        connectivityManager: ConnectivityManager,
        network: Network,
    ): String? = connectivityManager.getLinkProperties(network)
        ?.linkAddresses
        ?.asSequence()
        ?.mapNotNull { it.address }
        ?.filterIsInstance<Inet4Address>()
        ?.mapNotNull { it.hostAddress }
        ?.firstOrNull()

    /**
     * The link properties are polled every 200 ms, with the first check after 200 ms, for up to 5
     * s (about 25 polls). A timeout or any other error becomes a Retryable ResolveOwnerIpFailed.
     */
    @VisibleForTesting
    internal fun waitForOwnerIp(
        connectivityManager: ConnectivityManager,
        network: Network,
    ): Single<String> = Observable.interval(RESOLVE_IP_INTERVAL_MS, TimeUnit.MILLISECONDS, Schedulers.io())
        .map { resolveOwnerIp(connectivityManager, network).orEmpty() }
        .filter { it.isNotEmpty() }
        .firstOrError()
        .timeout(RESOLVE_IP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .onErrorResumeNext { error ->
            Single.error(Retryable.ResolveOwnerIpFailed(error))
        }

    @VisibleForTesting
    internal fun normalizeSsid(ssid: String): String = ssid.trim().removeSurrounding("\"")

    @VisibleForTesting
    internal fun normalizeBssid(bssid: String?): String? {
        // A blank or malformed BSSID yields null. The request then goes out without a BSSID
        // instead of failing.
        if (bssid.isNullOrBlank()) return null
        // For example, "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Uppercasing comes first
        // because BSSID_PATTERN accepts only upper-case hex.
        val normalized = bssid.trim().uppercase().replace('-', ':')
        if (!BSSID_PATTERN.matches(normalized)) {
            Timber.tag(TAG).w("invalid bssid:%s", bssid)
            return null
        }
        return normalized
    }
}
