/*
 * Wraps Android Wi‑Fi Direct (WifiP2pManager) callbacks and broadcasts in RxJava types so that
 * callers can check the P2P state and connect to a peer by its MAC address. connect chains the
 * steps in order: a permission check, creating a channel, starting peer discovery, matching a peer
 * by address, issuing the connect request, waiting for the connection broadcast, and finally
 * emitting a WifiP2pSocket. Sources built on broadcast receivers register their receiver when
 * subscribed and unregister it in setCancellable, so disposing the stream releases it. A single
 * shared instance built from the application context is handed out by getInstance, and its one
 * manager is shared by every method.
 */
package com.pritezo.wearkit.abmate.apis

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.polidea.rxandroidble3.internal.RxBleLog
import com.pritezo.wearkit.base.rx.CompletableRetryDelay

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import timber.log.Timber

class WifiP2pHelper private constructor(val context: Context) {

    /**
     * Obtained once when the singleton is built and shared by every method, though each operation
     * creates its own Channel through initialize.
     */
    val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager

    /**
     * 检查当前WifiP2P是否已开启
     */
    fun isWifiP2pEnabled(): Single<Boolean> {
        // On Q and above the state is asked of the framework through a temporary channel. Older
        // releases read a global setting, where 1 means enabled and a missing key falls back to 0,
        // which is false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Single.create { emitter ->
                val channel = manager.initialize(context, context.mainLooper, null)
                // The listener runs on the main looper passed to initialize, so the Single emits
                // on the main thread.
                manager.requestP2pState(channel) { state ->
                    emitter.onSuccess(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                }
                // Disposing the subscription closes the temporary channel.
                emitter.setCancellable { channel.close() }
            }
        } else {
            // Any exception while reading the setting is logged and reported as disabled rather
            // than failing the Single.
            val enabled = try {
                Settings.Global.getInt(
                    context.contentResolver,
                    "wifi_p2p_enabled",
                    0
                ) == 1
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                false
            }

            Single.just(enabled)
        }
    }

    /**
     * 观察WifiP2P是否开启
     *
     * 每次收到WifiP2P状态变化广播都会触发
     *
     */
    fun observeWifiP2pEnabled(): Observable<Boolean> {
        // Never completes by itself. Every matching broadcast emits one value until the subscriber
        // disposes.
        return Observable.create { emitter ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION) {
                        // A missing extra yields -1, which is not WIFI_P2P_STATE_ENABLED, so it is
                        // reported as false.
                        val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        Timber.tag(TAG).i("Wifi P2p state changed: $state")
                        // true - when Wi-Fi p2p is enabled.
                        emitter.onNext(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                    }
                }
            }
            // Registered on the helper's application context. The cancellable swallows unregister
            // exceptions, such as a receiver that is already unregistered.
            context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION))
            emitter.setCancellable {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * 连接Wifi
     */
    fun connect(address: String, password: String = ""): Observable<WifiP2pSocket> {
        // A failed permission check errors before any channel exists. getChannel emits one channel
        // and stays open, so the returned Observable emits at most one socket and does not
        // complete until disposed. Disposal closes the channel, and a later channel error fails
        // the stream. An error or timeout in any inner step fails the whole chain. The address
        // match ignores case, so "aa:bb:cc:dd:ee:ff" matches a peer reporting "AA:BB:CC:DD:EE:FF".
        return checkPermission()
            .andThen(getChannel())
            .flatMapSingle { channel ->
                findStart(channel)
                    .andThen(takeDevice(channel, address))
                    .doFinally {
                    }
                    .flatMapCompletable { device -> connectDevice(channel, device) }
                    .andThen(observeConnection())
                    .ignoreElements()
                    .andThen(Single.just(WifiP2pSocket()))
            }
    }

    /**
     * 检查API级别33+上NEARBY_WIFI_DEVICES是否仍需要位置权限。
     * 如果该权限声明了 [PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION] 标志，
     * 不需要考虑位置。否则，需要前台位置权限。
     */
    private fun nearbyWifiDevicesRequiredLocation(context: Context): Boolean {
        // Returns true only when NEARBY_WIFI_DEVICES is declared and its flag lacks
        // REQUESTED_PERMISSION_NEVER_FOR_LOCATION. For example, flags 0 give true, and flags with
        // that bit set give false. Null arrays or an undeclared permission give false.
        try {
            val pi: PackageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val permissions = pi.requestedPermissions ?: return false
            val permissionsFlags = pi.requestedPermissionsFlags ?: return false
            for (i in permissions.indices) {
                if (Manifest.permission.NEARBY_WIFI_DEVICES == permissions[i]) {
                    return (permissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION) == 0
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A failed package lookup is logged and treated as not needing location.
            RxBleLog.e(e, "Could not find application PackageInfo")
        }
        return false
    }

    private fun checkPermission(): Completable {
        return Completable.fromAction {
            // The Android 13 rules apply only when both the device and the app's target are at API
            // 33 or above. For example, a device at 34 with target 31 gives min 31, so only fine
            // location is checked.
            val targetSdkVersion = context.applicationInfo.targetSdkVersion
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                Math.min(Build.VERSION.SDK_INT, targetSdkVersion) >= Build.VERSION_CODES.TIRAMISU
            ) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.NEARBY_WIFI_DEVICES
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The exception is thrown inside fromAction, so it becomes the Completable's
                    // onError rather than escaping to the caller.
                    throw SecurityException("NEARBY_WIFI_DEVICES permission required")
                }
                // On this path fine location is demanded in addition, but only when the manifest
                // does not declare the permission as never used for location.
                if (nearbyWifiDevicesRequiredLocation(context) &&
                    ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    throw SecurityException("ACCESS_FINE_LOCATION permission required")
                }
            } else {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    throw SecurityException("ACCESS_FINE_LOCATION permission required")
                }
            }
        }
    }

    /**
     * Emits exactly one channel and never completes, so the channel lives until disposal. The
     * lambda passed to initialize is the channel-disconnected listener. tryOnError turns a
     * disconnect into WifiP2pChannelCloseException and does nothing once the emitter is disposed.
     */
    fun getChannel(): Observable<WifiP2pManager.Channel> {
        return Observable.create { emitter ->
            Timber.tag(TAG).w("channel init")
            val channel = manager.initialize(
                context,
                context.mainLooper
            ) {
                Timber.tag(TAG).w("channel error")
                emitter.tryOnError(WifiP2pChannelCloseException())
            }
            emitter.onNext(channel)
            emitter.setCancellable {
                Timber.tag(TAG).w("channel close")
                // Channel.close exists only from API 27, so below that the channel is not closed
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel.close()
            }
        }
    }

    /**
     * 启动查找，
     */
    private fun findStart(channel: WifiP2pManager.Channel): Completable {
        // Completes when the framework accepts the discovery request, not when peers are found.
        // The failure reason code goes into the exception message, and synchronous exceptions are
        // mapped to the same exception type.
        return Completable.create { emitter ->
            try {
                manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Timber.tag(TAG).d("findStart success")
                        emitter.onComplete()
                    }

                    override fun onFailure(reason: Int) {
                        Timber.tag(TAG).d("findStart fail:%d", reason)
                        emitter.tryOnError(WifiP2pOperationException("findStart fail:$reason"))
                    }
                })
            } catch (e: Exception) {
                Timber.tag(TAG).d(e, "findStart error")
                emitter.tryOnError(WifiP2pOperationException(cause = e))
            }
        }
    }

    /**
     * 匹配设备，得到WifiP2pDevice
     */
    private fun takeDevice(channel: WifiP2pManager.Channel, targetAddress: String): Single<WifiP2pDevice> {
        // Each peers-changed broadcast triggers requestPeers, and the first peer whose address
        // matches ends the Single. Later matches are ignored because a Single emits only once. If
        // no peer matches within 45 seconds, a TimeoutException is logged and passed on.
        return Single.create<WifiP2pDevice> { emitter ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action != WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION) {
                        return
                    }
                    try {
                        manager.requestPeers(channel) { peers ->
                            for (device in peers.deviceList) {
                                Timber.tag(TAG).d("findDevice: ${device.deviceName}")
                                if (device.deviceAddress.equals(targetAddress, ignoreCase = true)) {
                                    Timber.tag(TAG).d("takeDevice: ${device.deviceName}")
                                    emitter.onSuccess(device)
                                    // Leaves only this peer list's loop; the receiver keeps
                                    // handling broadcasts until disposal unregisters it.
                                    return@requestPeers
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.tag(TAG).w(e, "takeDevice error")
                        emitter.tryOnError(WifiP2pOperationException(cause = e))
                    }
                }
            }
            context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
            emitter.setCancellable {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {
                }
            }
        }.timeout(45, TimeUnit.SECONDS)
            .doOnError { if (it is TimeoutException) Timber.tag(TAG).w(it, "takeDevice timeout") }
    }

    /**
     * 关闭搜索，
     */
    private fun findStop(channel: WifiP2pManager.Channel): Completable {
        // Mirrors findStart with stopPeerDiscovery, using the same mapping of failure codes and
        // synchronous exceptions.
        return Completable.create { emitter ->
            try {
                manager.stopPeerDiscovery(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Timber.tag(TAG).d("findStop success")
                        emitter.onComplete()
                    }

                    override fun onFailure(reason: Int) {
                        Timber.tag(TAG).d("findStop fail:%d", reason)
                        emitter.tryOnError(WifiP2pOperationException("findStop fail:$reason"))
                    }
                })
            } catch (e: Exception) {
                Timber.tag(TAG).d(e, "findStop error")
                emitter.tryOnError(WifiP2pOperationException(cause = e))
            }
        }.retryWhen(CompletableRetryDelay(1, 1000L) {
            // 不是通道关闭异常时，重试1次，间隔1秒
            it !is WifiP2pChannelCloseException
        })
    }

    /**
     * 连接彼此
     */
    internal fun connectDevice(channel: WifiP2pManager.Channel, device: WifiP2pDevice): Completable {
        // Push-button WPS is set so that no PIN is exchanged. groupOwnerIntent 15 is the top of
        // the 0–15 range and asks for this device to become group owner. The Completable completes
        // once the request is accepted, and the actual link is reported by observeConnection.
        return Completable.create { emitter ->
            val config = WifiP2pConfig()
            config.deviceAddress = device.deviceAddress
            config.wps.setup = WpsInfo.PBC
            config.groupOwnerIntent = 15
            try {
                manager.connect(channel, config, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Timber.tag(TAG).d("connectDevice success")
                        emitter.onComplete()
                    }

                    override fun onFailure(reason: Int) {
                        Timber.tag(TAG).w("connectDevice fail:%d", reason)
                        emitter.tryOnError(WifiP2pOperationException("connectDevice fail:$reason"))
                    }
                })
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "connectDevice error")
                emitter.tryOnError(WifiP2pOperationException(cause = e))
            }
        }
    }

    /**
     * 观察连接是否成功
     */
    private fun observeConnection(): Observable<Unit> {
        // Completes on the first broadcast that reports a connection and errors on any other
        // state, except the sticky broadcast replayed at registration. That replay would carry the
        // state from before the connect and would fail the stream at once. If neither outcome
        // arrives within 60 seconds, the stream fails with a timeout.
        return Observable.create { emitter ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null && intent.action == WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) {
                        @Suppress("DEPRECATION")
                        val networkInfo: NetworkInfo? = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)
                        // Broadcasts without network info are ignored and do not end the stream.
                        if (networkInfo != null) {
                            if (networkInfo.isConnected) {
                                Timber.tag(TAG).d("observeConnection success")
                                emitter.onNext(Unit)
                                emitter.onComplete()
                            } else if (!isInitialStickyBroadcast) {
                                // A FAILED detailed state gets a distinct message from every other
                                // non-connected state.
                                val msgErr = if (networkInfo.detailedState == NetworkInfo.DetailedState.FAILED) {
                                    Exception("连接失败")
                                } else {
                                    Exception("连接已断开")
                                }
                                emitter.onError(msgErr)
                            }
                        }
                    }
                }
            }
            context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            emitter.setCancellable {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {
                }
            }
        }.timeout(60, TimeUnit.SECONDS)
    }

    /**
     * 通道已被关闭
     */
    class WifiP2pChannelCloseException : RuntimeException()

    /**
     * WifiP2p操作失败
     */
    class WifiP2pOperationException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)

    companion object {

        /**
         * Timber tag used by every log call in this helper.
         */
        private const val TAG = "WifiP2pHelper"

        /**
         * Holds only an application context, so no Activity is retained. Volatile makes the
         * double-checked read below see a fully published instance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: WifiP2pHelper? = null

        /**
         * Double-checked locking creates one instance. The first caller's context decides it, and
         * contexts from later calls are ignored.
         */
        fun getInstance(context: Context): WifiP2pHelper {
            return instance ?: synchronized(this) {
                instance ?: WifiP2pHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
