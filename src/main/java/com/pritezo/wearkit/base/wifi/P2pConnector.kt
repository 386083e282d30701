/*
 * Connects this device to one Wi-Fi Direct peer, matched by MAC address or device name, and hands
 * back the group owner's host address through an RxJava Observable. A subscription gets the P2P
 * manager and channel and checks the permission. It then registers a broadcast receiver and tears
 * down old state through a chained cancelConnect, removeGroup and stopPeerDiscovery sequence, and
 * starts discovery 200 ms after that chain ends. Peer-change broadcasts schedule a delayed
 * requestPeers; a matching peer is connected with push-button setup, and a connected state leads
 * to requestConnectionInfo, whose result goes out through notifyResult. The callback, the
 * discovering and targetFound flags and the pending runnables are shared by the main-looper
 * handler, framework listeners and the receiver, and each attempt's callback fires at most once.
 */
package com.pritezo.wearkit.base.wifi

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.core.app.ActivityCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import timber.log.Timber

/**
 * One instance holds the state of one attempt at a time; starting a new attempt overwrites the
 * manager, channel, target and callback of the previous one.
 */
class P2pConnector(private val context: Context) {

    companion object {
        const val TAG = "WK#P2p"

        /**
         * 广播触发后，延迟请求 peers 或连接信息的毫秒数
         */
        const val PEER_DELAY_MS = 100L
    }

    /**
     * Bound to the main looper, so the delayed discovery start, requestPeers and
     * requestConnectionInfo calls all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Taken and cleared under the instance lock in notifyResult, so whichever outcome arrives
     * first is delivered and later ones find null.
     */
    @Volatile
    private var connectCallback: ((Boolean, String?) -> Unit)? = null
    /**
     * Set once a matching peer is handed to connectToDevice, so later peer lists in the same
     * attempt cannot start a second connect; reset before each attempt's cleanup.
     */
    private var targetFound = false
    /**
     * Only its deviceAddress is read later, as the target address in onPeersAvailable;
     * connectToDevice builds its own config from the found device.
     */
    private lateinit var wifiP2pConfig: WifiP2pConfig
    private lateinit var wifiChannel: WifiP2pManager.Channel

    /**
     * True from startDiscovery until discovery is stopped, the connect request resolves or a
     * result is reported; it blocks duplicate startDiscovery calls and makes the pending
     * requestPeers runnable give up.
     */
    @Volatile
    private var discovering = false

    private var targetSsid = ""
    /**
     * If release runs before any attempt has set these, reading them throws, and the try/catch in
     * each cleanup step absorbs it so the chain still reaches its completion.
     */
    private lateinit var wifiManager: WifiP2pManager
    private var discoveryRunnable: Runnable? = null
    /**
     * Each peers-changed broadcast replaces this runnable, so a burst collapses into one request:
     * broadcasts at 0, 40 and 80 ms give a single requestPeers at about 180 ms.
     */
    private var requestPeersRunnable: Runnable? = null

    /**
     * Cold Observable: each subscription starts a fresh attempt, emits the host address once on
     * success without completing, and otherwise errors with P2pException.
     */
    fun establishConnection(address: String, ssid: String): Observable<String> {
        return Observable.create(object : ObservableOnSubscribe<String> {
            override fun subscribe(emitter: ObservableEmitter<String>) {
                emitConnection(address, ssid, emitter)
            }
        })
    }

    /**
     * Calls onComplete once on success, on failure or when the call throws, so the cleanup chain
     * always moves on to removeGroup.
     */
    private fun cancelConnect(onComplete: () -> Unit) {
        try {
            wifiManager.cancelConnect(wifiChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.tag(TAG).i("cancelConnect success")
                    // 无论成功还是失败，都先执行断开操作,继续清理 P2P 组
                    onComplete()
                }

                override fun onFailure(reason: Int) {
                    Timber.tag(TAG).i("cancelConnect fail: $reason (可能是当前没在连接中)")
                    // 无论成功还是失败，都先执行断开操作,继续清理 P2P 组
                    onComplete()
                }
            })
        } catch (e: Exception) {
            Timber.tag(TAG).w("cancelConnect error: ${e.message}")
            // 即使发生异常，也要继续清理流程
            onComplete()
        }
    }

    /**
     * Second link of the cleanup chain; like cancelConnect, it continues to the next step whatever
     * the outcome.
     */
    private fun removeGroup(onComplete: () -> Unit) {
        try {
            wifiManager.removeGroup(wifiChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.tag(TAG).i("removeGroup success")
                    // 无论成功还是失败，都先执行断开操作,继续清理 P2P 组
                    onComplete()
                }

                override fun onFailure(reason: Int) {
                    Timber.tag(TAG).i("removeGroup fail: $reason (可能是当前没有存量组)")
                    // 无论成功还是失败，都先执行断开操作,继续清理 P2P 组
                    onComplete()
                }
            })
        } catch (e: Exception) {
            Timber.tag(TAG).w("removeGroup error: ${e.message}")
            // 即使发生异常，也要继续清理流程
            onComplete()
        }
    }

    /**
     * The flag is cleared right after the stop request is issued, not when the framework answers,
     * so a later startDiscovery is not rejected as a duplicate.
     */
    private fun stopDiscovery(onComplete: (() -> Unit)? = null) {
        try {
            wifiManager.stopPeerDiscovery(
                wifiChannel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Timber.tag(TAG).i("Peer discovery stopped successfully")
                        // 无论成功还是失败，都先执行断开操作,继续清理 P2P 组
                        onComplete?.invoke()
                    }

                    override fun onFailure(reason: Int) {
                        Timber.tag(TAG).w("Failed to stop peer discovery: $reason")
                        // 无论成功还是失败，都先执行断开操作,继续清理 P2P 组
                        onComplete?.invoke()
                    }
                })
        } catch (e: SecurityException) {
            Timber.tag(TAG).w("Permission denied: ${e.message}")
            onComplete?.invoke()
        } catch (e: Exception) {
            Timber.tag(TAG).w("Error stopping peer discovery: ${e.message}")
            // 即使发生异常，也要继续清理流程
            onComplete?.invoke()
        }
        discovering = false
    }


    /**
     * Connects to the peer taken from the discovered list; only the request outcome is handled
     * here, and the actual link state arrives through the connection-changed broadcast.
     */
    private fun connectToDevice(device: WifiP2pDevice) {
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC
            // On Android 10 and above this asks to become group owner with the highest intent;
            // below it asks to be the client.
            groupOwnerIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                15 // 0-15，越大越想当 group owner；0 最想当 client
            } else {
                0
            }
        }
        // 2) 发起连接
        wifiManager.connect(wifiChannel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // 连接请求已发出，真正是否成功要看 CONNECTION_STATE_CHANGE 广播
                discovering = false
                discoveryRunnable = null
                Timber.tag(TAG).i("连接请求成功，等待握手完成")
            }

            // A rejected request ends the attempt at once with a failure result, since no
            // connection broadcast will follow.
            override fun onFailure(errorCode: Int) {
                Timber.tag(TAG).i("连接失败---errorCode=$errorCode")
                discovering = false
                discoveryRunnable = null
                notifyResult(false, null)
            }
        })
    }

    /**
     * Listens for peer, connection and this-device changes; registration happens on every attempt,
     * before the cleanup chain runs.
     */
    private fun registerReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }

        // 判断接受服务类型，TIRAMISU手机的适配转变
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // From API 33 a registration can pass an export flag, and this branch passes
            // RECEIVER_EXPORTED.
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
        else
            context.registerReceiver(receiver, intentFilter)
    }

    /**
     * Success only means the scan was requested; peers arrive later through
     * WIFI_P2P_PEERS_CHANGED_ACTION, and every failure path clears the flag and reports false.
     */
    private fun startDiscovery() {
        if (discovering) {
            Timber.tag(TAG).w("discover流程已在运行，忽略重复调用")
            return
        }

        // Set before the framework call, so a second call made while the request is pending is
        // ignored.
        discovering = true

        try {
            wifiManager.discoverPeers(wifiChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.tag(TAG).i("发现设备请求已发出")
                }

                override fun onFailure(reason: Int) {
                    Timber.tag(TAG).i("发现设备失败: $reason")
                    discovering = false
                    notifyResult(false, null)
                }
            })
        } catch (e: SecurityException) {
            Timber.tag(TAG).w("Permission denied: ${e.message}")
            discovering = false
            notifyResult(false, null)
        } catch (e: Exception) {
            Timber.tag(TAG).w("Error starting peer discovery: ${e.message}")
            discovering = false
            notifyResult(false, null)
        }
    }

    /**
     * Order matters: store the target and callback, check the permission, drop pending runnables,
     * stop any running discovery, register the receiver, reset targetFound, run the cleanup chain,
     * and only then start discovery.
     */
    private fun connectWifiDirect(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        address: String,
        ssid: String,
        resultCallback: ((Boolean, String?) -> Unit)? = null
    ) {
        // 防护：取消上次未完成的连接
        synchronized(this) {
            // Clearing the previous callback first keeps a late result of an earlier attempt from
            // reaching the new subscriber.
            connectCallback = null
        }

        wifiP2pConfig = WifiP2pConfig()
        wifiP2pConfig.deviceAddress = address
        wifiP2pConfig.wps.setup = WpsInfo.PBC

        wifiManager = manager
        wifiChannel = channel
        targetSsid = ssid
        connectCallback = resultCallback

        Timber.tag(TAG).i("准备连接 P2P: address=$address ssid=$ssid")

        // 权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = Manifest.permission.NEARBY_WIFI_DEVICES
            if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                Timber.tag(TAG).e("缺少 NEARBY_WIFI_DEVICES 权限")
                notifyResult(false, null)
                return
            }
        } else {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).e("缺少 ACCESS_FINE_LOCATION 权限")
                notifyResult(false, null)
                return
            }
        }
        // 清理待执行的任务
        discoveryRunnable?.let {
            handler.removeCallbacks(it)
            Timber.tag(TAG).i("取消待执行的discovery")
        }
        discoveryRunnable = null

        requestPeersRunnable?.let {
            handler.removeCallbacks(it)
            Timber.tag(TAG).i("取消待执行的requestPeers")
        }
        requestPeersRunnable = null

        // 停止发现
        if (discovering) {
            Timber.tag(TAG).i("discovery流程正在运行，先尝试停止它")
            stopDiscovery()
        }

        // 注册广播接收器
        registerReceiver()
        targetFound = false
        // 清理状态
        cleanupState {
            // 延迟后开始设备发现
            handler.postDelayed({
                // Runs 200 ms after the last cleanup step reports completion, not after the
                // cleanup request is issued.
                startDiscovery()
            }, 200) // 200ms 延迟
        }
    }

    /**
     * Matches a peer whose address equals the target address or whose name equals targetSsid, both
     * ignoring case; the first match in list order wins, and an empty or non-matching list just
     * waits for the next broadcast.
     */
    private fun onPeersAvailable(peers: WifiP2pDeviceList) {
        if (targetFound) return

        if (peers.deviceList.isEmpty()) {
            Timber.tag(TAG).i("未发现可用设备，继续等待...")
            return
        }

        for (device in peers.deviceList) {
            Timber.tag(TAG).i("发现设备: ${device.deviceName} - ${device.deviceAddress}")
            if (device.deviceAddress.equals(wifiP2pConfig.deviceAddress, ignoreCase = true) ||
                device.deviceName.equals(targetSsid, ignoreCase = true)
            ) {
                Timber.tag(TAG).i("找到目标设备: ${device.deviceName} - ${device.deviceAddress}")
                connectToDevice(device)
                // Set right after the connect request is issued; the listener answers later on the
                // main thread, so no second list is handled in between.
                targetFound = true
                return
            }
        }

        Timber.tag(TAG).i("发现 ${peers.deviceList.size} 个设备，但都不是目标设备")
    }

    @SuppressLint("MissingPermission")
    private val peerListListener = WifiP2pManager.PeerListListener { peers ->
        onPeersAvailable(peers)
    }

    private val receiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return

            when (action) {
                // Peer-list requests are debounced by PEER_DELAY_MS so a burst of changes triggers
                // one request.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    // p2p设备状态改变导致peers也变化，此时需要系统时间恢复后重新获取
                    requestPeersRunnable?.let { handler.removeCallbacks(it) }
                    requestPeersRunnable = Runnable {
                        // A runnable that fires after the target was found or discovery ended does
                        // nothing and clears itself.
                        if (targetFound || !discovering) {
                            requestPeersRunnable = null
                            return@Runnable // 已连接或停止，放弃
                        }
                        try {
                            wifiManager.requestPeers(wifiChannel, peerListListener)
                            Timber.tag(TAG).i("Request peers")
                        } catch (e: SecurityException) {
                            Timber.tag(TAG).w("Permission denied: ${e.message}")
                        } catch (e: Exception) {
                            Timber.tag(TAG).w("Error requesting peers: ${e.message}")
                        }
                        requestPeersRunnable = null
                    }
                    handler.postDelayed(requestPeersRunnable!!, PEER_DELAY_MS)
                    Timber.tag(TAG).i("Peers changed")
                }

                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    Timber.tag(TAG).i("Connection changed")
                    // The sticky broadcast delivered on registration tells the state from before
                    // this attempt, which cleanupState tears down, so it is not this attempt's result.
                    if (isInitialStickyBroadcast) return
                    handleConnectionChangedBroadcast(intent)
                }

                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    Timber.tag(TAG).i("This device changed")
                }
            }
        }
    }

    /**
     * Reads the NetworkInfo and group extras with the typed getter from API 33 and the deprecated
     * getter plus a cast below; a missing or wrongly typed extra becomes null.
     */
    private fun handleConnectionChangedBroadcast(intent: Intent) {
        // Captured so the delayed block uses the manager that was current when the broadcast
        // arrived.
        val manager = wifiManager

        Timber.tag(TAG).i("WIFI_P2P_CONNECTION_CHANGED_ACTION")

        val netInfo: NetworkInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                WifiP2pManager.EXTRA_NETWORK_INFO,
                NetworkInfo::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(WifiP2pManager.EXTRA_NETWORK_INFO) as? NetworkInfo
        }

        Timber.tag(TAG).i("EXTRA_NETWORK_INFO=$netInfo, isConnected=${netInfo?.isConnected}, state=${netInfo?.state}, detailedState=${netInfo?.detailedState}")

        val p2pGroup: WifiP2pGroup? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_GROUP,
                    WifiP2pGroup::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(WifiP2pManager.EXTRA_WIFI_P2P_GROUP) as? WifiP2pGroup
            }

        // The group is only logged; decisions use NetworkInfo alone.
        Timber.tag(TAG).i("EXTRA_WIFI_P2P_GROUP info=$p2pGroup")

        // 根据不同状态处理
        val isConnected = netInfo?.isConnected == true
        val isConnecting = netInfo?.state == NetworkInfo.State.CONNECTING
        val hasSuccess = netInfo?.state == NetworkInfo.State.CONNECTED

        // Connected leads to a delayed connection-info request; connecting waits; DISCONNECTED
        // with detailed state FAILED ends the attempt; any other state, such as a plain
        // DISCONNECTED or a null NetworkInfo, is ignored and the attempt keeps waiting.
        when {
            isConnected || hasSuccess -> {
                Timber.tag(TAG).i("连接已建立，延迟请求连接信息")

                // 延迟一小段时间后再请求连接信息
                handler.postDelayed({
                    try {
                        manager.requestConnectionInfo(
                            wifiChannel, connectionInfoListener
                        )
                        Timber.tag(TAG).i("已请求连接信息")
                    } catch (e: Exception) {
                        Timber.tag(TAG).e(e, "请求连接信息失败")
                    }
                }, PEER_DELAY_MS)
            }

            isConnecting -> {
                Timber.tag(TAG).i("正在握手中，等待握手完成")
            }

            netInfo?.state == NetworkInfo.State.DISCONNECTED && netInfo.detailedState == NetworkInfo.DetailedState.FAILED -> {
                Timber.tag(TAG).i("握手失败")
                discovering = false
                discoveryRunnable = null
                notifyResult(false, null)
            }
        }
    }

    private val connectionInfoListener =
        WifiP2pManager.ConnectionInfoListener { info: WifiP2pInfo ->
            handleConnectionInfo(info)
        }

    /**
     * Reports success even when the group owner address is null; emitConnection turns a null
     * address into an error.
     */
    private fun handleConnectionInfo(info: WifiP2pInfo) {
        // Text form of the group owner's address, which is this device's own group address when it
        // is the owner.
        val hostAddress = info.groupOwnerAddress?.hostAddress
        if (info.groupFormed && info.isGroupOwner) Timber.tag(TAG)
            .i("This device is the group owner")
        else Timber.tag(TAG).i("This device is not the group owner")
        if (hostAddress != null) {
            Timber.tag(TAG)
                .i("Connected to group owner: hostAddress = $hostAddress Address=${info.groupOwnerAddress?.address}")
        } else {
            Timber.tag(TAG).w("Group owner address is null")
        }
        discovering = false
        discoveryRunnable = null
        notifyResult(true, hostAddress)
    }

    /**
     * The callback is swapped out and invoked under the instance lock, so concurrent or repeated
     * outcomes deliver exactly one result per attempt.
     */
    private fun notifyResult(ok: Boolean, addr: String?) {
        synchronized(this) {
            val cb = connectCallback
            connectCallback = null
            cb?.invoke(ok, addr)
        }
    }

    /**
     * 清理之前的连接状态
     * 先删除持久组，再依次执行：
     * 1. 取消连接：使用 cancelConnect() 清除
     * 2. P2P 组连接：使用 removeGroup() 清除
     * 3. 发现请求：使用 stopPeerDiscovery() 清除
     * 注意：必须等待前一个操作完成后再执行下一个
     */
    private fun cleanupState(onComplete: () -> Unit) {
        Timber.tag(TAG).i("清理旧的连接状态...")

        // 删除sdk底层缓存的持久组
        deletePersistentGroups()

        // Each step's completion starts the next, so the steps never overlap and onComplete runs
        // only after discovery is stopped.
        cancelConnect {
            // 然后移除组连接
            removeGroup {
                // 然后停止设备发现
                stopDiscovery {
                    Timber.tag(TAG).i("清理完成")
                    // 所有状态都清除，回调 onComplete，可以安全地开始新的连接
                    onComplete()
                }
            }
        }
    }

    /**
     * 清除本地服务，并通过反射调用隐藏接口 deletePersistentGroup 删除持久组
     */
    private fun deletePersistentGroups() {
        // clearLocalServices is not awaited; the reflection loop and the cleanup chain start
        // without waiting for its result.
        try {
            wifiManager.clearLocalServices(wifiChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.tag(TAG).i("clearLocalServices success")
                }

                override fun onFailure(reason: Int) {
                    Timber.tag(TAG).i("clearLocalServices fail")
                }
            })
            // Every public method named deletePersistentGroup is invoked with the channel, each id
            // from 0 to 31 and a null listener; a failure for one id does not stop the others.
            for (method in WifiP2pManager::class.java.methods) {
                if (method.name == "deletePersistentGroup") {
                    for (netId in 0 until 32) {
                        try {
                            method.invoke(wifiManager, wifiChannel, netId, null)
                        } catch (e: Exception) {
                            // 忽略单个持久组删除失败
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w("deletePersistentGroups error: ${e.message}")
        }
    }

    /**
     * Error type used for every failure this class reports through the Observable.
     */
    class P2pException(override val message: String) : RuntimeException(message)


    /**
     * The manager comes from the application context and the channel is bound to the main looper;
     * if either is null the emitter errors at once and nothing else happens.
     */
    private fun emitConnection(address: String, ssid: String, emitter: ObservableEmitter<String>) {
        // 通过内部接口回调获取hostAddress
        val manager = context.applicationContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        val channel = manager?.initialize(context, context.getMainLooper(), null)
        if (manager == null || channel == null) {
            emitter.tryOnError(P2pException("manager or channel null"))
            return
        }
        /**
         * Set before the attempt starts, so disposing the subscription at any point, or an error
         * ending the stream, runs release.
         */
        emitter.setCancellable { release() }
        connectWifiDirect(manager, channel, address, ssid) { ok, hostAddress ->
            if (ok && hostAddress != null) {
                // No onComplete follows, so the stream stays open until the subscriber disposes
                // it.
                emitter.onNext(hostAddress)
            } else {
                emitter.tryOnError(P2pException("get hostAddress fail"))
            }
        }
    }

    /**
     * 注销广播接收器
     */
    fun unRegisterPeerListener() {
        // Unregistering a receiver that is not registered throws, and that exception is logged and
        // swallowed here, so release can be called more than once.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.tag(TAG).w("注销广播接收器失败: ${e.message}")
        }
    }

    /**
     * 释放 P2P 相关资源
     */
    fun release() {
        // Unregisters first so cleanup broadcasts are not handled, then runs the cleanup chain
        // with nothing to do when it finishes; any stored callback is left in place.
        unRegisterPeerListener()
        cleanupState {}
    }
}
