/*
 * Wraps Android Bluetooth bonding and profile-connection steps as RxJava Completables. An instance
 * registers a logging broadcast receiver and asks the adapter for a proxy of one profile when it
 * is built. Its createBond either bonds an unbonded device after a delay or, for a bonded device,
 * waits up to five seconds for the profile connection and bonds again if it never arrives. release
 * must be called to unregister that receiver and close the proxy. The companion holds stateless
 * flows (removeBond, bind, bindConnect) that register a receiver for each subscription and
 * unregister it through the emitter's cancellable.
 */
package com.pritezo.wearkit.base.utils

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.base.rx.CompletableRetryDelay
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import timber.log.Timber
import java.util.concurrent.TimeUnit

class BondProfileHelper(
    private val context: Context,
    private val adapter: BluetoothAdapter?,
    private val profile: Int,
    tagPrefix: String,
) {

    /**
     * The caller's prefix is prepended, so several helpers can log under distinct tags that all
     * end in TAG.
     */
    private val tag = tagPrefix + TAG

    /**
     * Only logs ACL, bond and pairing broadcasts; it changes no state and feeds no Completable.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return

            Timber.tag(tag).i("action:%s", action)

            // Null when the broadcast carries no device extra, and it is then logged as null.
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            when (action) {
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                    Timber.tag(tag).w("ACL_DISCONNECT_REQUESTED:%s", device)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    Timber.tag(tag).w("ACL_DISCONNECTED:%s", device)
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    Timber.tag(tag).w("ACL_CONNECTED:%s", device)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    // A missing extra reads as BOND_NONE, so a malformed broadcast logs as a
                    // transition to or from BOND_NONE.
                    val previousState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.BOND_NONE
                    )
                    val state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE
                    )
                    Timber.tag(tag).w("bondState %s from %d to %d", device, previousState, state)
                }
                BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                    // Int.MIN_VALUE marks a broadcast with no pairing variant extra.
                    val type = intent.getIntExtra(
                        BluetoothDevice.EXTRA_PAIRING_VARIANT,
                        Int.MIN_VALUE
                    )
                    Timber.tag(tag).w("pairing request device:%s type:%d", device, type)
                }
                BluetoothDevice.ACTION_PAIRING_CANCEL -> {
                    Timber.tag(tag).w("pairing cancel device:%s", device)
                }
            }
        }
    }

    /**
     * Set only by listener; stays null until the profile service connects, and again after
     * onServiceDisconnected or release. isConnected and waitForConnection treat null as
     * disconnected.
     */
    private var profileProxy: BluetoothProfile? = null

    /**
     * Covers the race where release runs before the adapter delivers the proxy.
     */
    private var released = false

    private val listener: BluetoothProfile.ServiceListener =
        object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                // Callbacks for other profiles are ignored, so profileProxy only ever holds the
                // requested profile's proxy.
                if (profile != this@BondProfileHelper.profile) return
                // A proxy delivered after release is closed at once, since nothing would close it
                // later.
                if (released) {
                    adapter?.closeProfileProxy(profile, proxy)
                    return
                }
                profileProxy = proxy
            }

            override fun onServiceDisconnected(profile: Int) {
                if (profile != this@BondProfileHelper.profile) return
                profileProxy = null
            }
        }

    init {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            addAction(BluetoothDevice.ACTION_PAIRING_CANCEL)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        }
        // Registered here and unregistered only in release, so release must run once per instance;
        // Android throws IllegalArgumentException when an unregistered receiver is unregistered
        // again.
        context.registerReceiver(receiver, filter)

        // The boolean result is ignored and the proxy arrives asynchronously, so calls made right
        // after construction see profileProxy as null.
        adapter?.getProfileProxy(context, listener, profile)
    }

    /**
     * @param ensureConnected When the device is already bonded but its profile is not connected,
     * remove the bond and create it again.
     */
    fun createBond(device: BluetoothDevice, ensureConnected: Boolean = true): Completable {
        // Runs when the Completable is built, not when it is subscribed.
        Timber.tag(tag).w("createBond (%s) ensure:%b", device.address, ensureConnected)
        // defer reads the permission and bond state at subscription, so each resubscription sees
        // the current values.
        return Completable.defer {
            if (!hasConnectPermission(context)) {
                Timber.tag(tag).i("createBond(%s) skip:no permission", device.address)
                // Lacking BLUETOOTH_CONNECT completes quietly rather than failing.
                return@defer Completable.complete()
            }
            val bondState = device.bondState
            when (bondState) {
                BluetoothDevice.BOND_BONDED -> {
                    return@defer if (ensureConnected) {
                        waitBondConnected(device)
                    } else {
                        Completable.complete()
                    }
                }
                else -> createBondDelayed(device)
            }
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private fun createBondDelayed(device: BluetoothDevice): Completable {
        // Waits three seconds, then re-reads the bond state on the main thread, because it may
        // have changed meanwhile. Only BOND_NONE leads to BondHelper.createBond over BR/EDR;
        // BONDING or BONDED just log a skip. onErrorComplete keeps any error from reaching the
        // caller.
        return Completable.timer(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.fromAction {
                val bondState = device.bondState
                if (bondState == BluetoothDevice.BOND_NONE) {
                    val result = BondHelper.createBond(device, BluetoothDevice.TRANSPORT_BREDR)
                    Timber.tag(tag).w("createBond(%s) result:%b", device.address, result)
                } else {
                    Timber.tag(tag).w("createBond(%s) skip:bondState %d", device.address, bondState)
                }
            })
            .onErrorComplete()
    }

    /**
     * Only A2DP and HEADSET map to a connection-state broadcast; any other profile throws
     * IllegalArgumentException. Thrown inside Observable.create, that reaches the subscriber as an
     * error, so createBond with ensureConnected fails for other profiles.
     */
    private fun getConnectionStateAction(): String {
        return when (profile) {
            BluetoothProfile.A2DP -> BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
            BluetoothProfile.HEADSET -> BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
            else -> throw IllegalArgumentException()
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private fun waitForConnection(device: BluetoothDevice, emitter: ObservableEmitter<Int>) {
        // Emits every state broadcast for this exact device and completes once it reports
        // STATE_CONNECTED.
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    val receivedDevice =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    if (device == receivedDevice) {
                        val state = intent.getIntExtra(
                            BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED
                        )
                        emitter.onNext(state)
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            emitter.onComplete()
                        }
                    }
                }
            }
        }

        // The receiver is registered before the current state is read, so a change between the
        // read and the registration is not missed. The cancellable unregisters it when the stream
        // ends or is disposed.
        context.registerReceiver(receiver, IntentFilter(getConnectionStateAction()))
        emitter.setCancellable {
            context.unregisterReceiver(receiver)
        }

        // A null proxy counts as disconnected.
        val currentState = profileProxy?.getConnectionState(device)
            ?: BluetoothProfile.STATE_DISCONNECTED

        // Emitting the current state first means the stream always has at least one item for
        // last() downstream.
        emitter.onNext(currentState)
        if (currentState == BluetoothProfile.STATE_CONNECTED) {
            emitter.onComplete()
        }
    }

    /**
     * If not connected it will remove the bond and create it again.
     */
    private fun waitBondConnected(device: BluetoothDevice): Completable {
        // take caps the wait at five seconds and last keeps the final state seen. Example: the
        // stream emits DISCONNECTED, then CONNECTING, and five seconds pass; last yields
        // CONNECTING, which is not CONNECTED, so the bond is removed and recreated, taking about
        // eight seconds with the three-second delay.
        return Observable.create<Int> { emitter -> waitForConnection(device, emitter) }
            .take(5, TimeUnit.SECONDS)
            .last(BluetoothProfile.STATE_DISCONNECTED)
            .flatMapCompletable { state ->
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Completable.complete()
                } else {
                    // The result of BondHelper.removeBond is not checked; createBondDelayed only
                    // bonds if the state has reached BOND_NONE by the end of its timer, otherwise
                    // it logs a skip.
                    Completable.fromAction { BondHelper.removeBond(device) }
                        .andThen(createBondDelayed(device))
                }
            }
    }

    fun isConnected(device: BluetoothDevice): Boolean {
        // Before the service connects, or after release, every device reads as not connected.
        val proxy = profileProxy ?: return false
        return proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
    }

    fun release() {
        // The flag is set before the proxy is closed, so a proxy that arrives later is closed by
        // listener instead of being stored.
        released = true
        adapter?.closeProfileProxy(profile, profileProxy)
        profileProxy = null
        context.unregisterReceiver(receiver)
    }

    companion object {
        const val TAG = "BondProfileHelper"

        /**
         * Emits the proxy once for the given profile. A callback with a null proxy is ignored and
         * the Maybe then never ends on its own; bindConnectWithRetry bounds it with a timeout. A
         * proxy that arrives after disposal is closed immediately.
         */
        fun getProfileProxy(
            context: Context,
            adapter: BluetoothAdapter,
            profile: Int,
        ): Maybe<BluetoothProfile> = Maybe.create { emitter ->
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(p0: Int, proxy: BluetoothProfile?) {
                    if (p0 != profile || proxy == null) return
                    if (emitter.isDisposed) {
                        adapter.closeProfileProxy(profile, proxy)
                    } else {
                        emitter.onSuccess(proxy)
                    }
                }

                // Disconnects are ignored, so an emitted proxy may go stale without notice.
                override fun onServiceDisconnected(p0: Int) = Unit
            }

            val result = adapter.getProfileProxy(context, listener, profile)
            // getProfileProxy returning false fails the Maybe; tryOnError avoids sending the error
            // to the global handler if the emitter has already been disposed.
            if (!result && !emitter.isDisposed) {
                Timber.tag(TAG).w("getProfileProxy failed for profile:%d", profile)
                emitter.tryOnError(RuntimeException("getProfileProxy failed"))
            }
        }

        fun removeBond(context: Context, device: BluetoothDevice): Completable {
            // defer makes the permission check and bond-state read happen on each subscription.
            return Completable.defer { removeBondWithRetry(context, device) }
        }

        private fun removeBondWithRetry(
            context: Context,
            device: BluetoothDevice,
        ): Completable {
            if (!hasConnectPermission(context)) {
                Timber.tag(TAG).i("removeBond(%s) no permission", device.address)
                return Completable.complete()
            }
            val startState = device.bondState
            Timber.tag(TAG).i("removeBond(%s) start:%d", device.address, startState)
            // A device that is not bonded needs no removal.
            if (startState == BluetoothDevice.BOND_NONE) {
                return Completable.complete()
            }

            // Cancels any bonding in progress first, then removes and waits. Each attempt has one
            // second to see BOND_NONE before retryWhen hands the timeout to CompletableRetryDelay;
            // onErrorComplete means removal never fails the caller, so the end log may still show
            // a non-NONE state.
            return Completable.fromAction {
                cancelBondProcess(device)
            }.andThen(
                Completable.create { emitter -> removeBondAndWait(context, device, emitter) }
                    .timeout(1, TimeUnit.SECONDS)
                    .retryWhen(CompletableRetryDelay(3, 750))
                    .onErrorComplete()
                    .doOnComplete { logBondRemoved(device) }
            )
        }

        /**
         * Suppressed because every caller checks hasConnectPermission first.
         */
        @SuppressLint("MissingPermission")
        private fun cancelBondProcess(@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) device: BluetoothDevice) {
            BondHelper.cancelBondProcess(device)
        }

        @SuppressLint("MissingPermission")
        private fun removeBondAndWait(
            context: Context,
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) device: BluetoothDevice,
            emitter: CompletableEmitter,
        ) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Completes only on a BOND_NONE broadcast for this device; a broadcast lacking
                    // the state extra also counts, since the default is BOND_NONE.
                    if (intent != null &&
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED == intent.action &&
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) == device &&
                        intent.getIntExtra(
                            BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE
                        ) == BluetoothDevice.BOND_NONE
                    ) {
                        emitter.onComplete()
                    }
                }
            }
            // Registered before removeBond is called so the resulting broadcast cannot be missed;
            // the cancellable unregisters it on completion or on timeout disposal.
            context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            emitter.setCancellable {
                unregisterBondWaitReceiver(context, receiver)
            }

            // Already unbonded completes without calling BondHelper.removeBond.
            if (device.bondState == BluetoothDevice.BOND_NONE) {
                emitter.onComplete()
            } else {
                BondHelper.removeBond(device)
            }
        }

        private fun unregisterBondWaitReceiver(context: Context, receiver: BroadcastReceiver) {
            context.unregisterReceiver(receiver)
        }

        @SuppressLint("MissingPermission")
        private fun logBondRemoved(
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) device: BluetoothDevice,
        ) {
            Timber.tag(TAG).i("removeBond(%s) end:%d", device.address, device.bondState)
        }

        fun bind(
            context: Context,
            adapter: BluetoothAdapter,
            device: BluetoothDevice,
            transport: Int,
        ): Completable {
            // Each retry re-enters bindProfile through defer. The retry lambda returns false for
            // IllegalStateException, which safeCreateBond raises when the bond falls to BOND_NONE.
            return Completable.defer { bindProfile(context, device, transport) }
                .retryWhen(CompletableRetryDelay(3, 750) { it !is IllegalStateException })
        }

        fun bindConnect(
            context: Context,
            adapter: BluetoothAdapter,
            device: BluetoothDevice,
            transport: Int,
            profile: Int,
        ): Completable {
            // defer rebuilds the whole proxy, bond and poll chain for each subscription.
            return Completable.defer {
                bindConnectWithRetry(context, device, adapter, profile, transport)
            }
        }

        fun hasConnectPermission(context: Context): Boolean {
            // Runtime BLUETOOTH_CONNECT exists only from Android 12 (S); below it the check always
            // passes.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
        }

        @SuppressLint("MissingPermission")
        private fun bindProfile(
            context: Context,
            device: BluetoothDevice,
            transport: Int,
        ): Completable {
            if (!hasConnectPermission(context)) {
                Timber.tag(TAG).i("bind(%s) no permission", device.address)
                // Unlike createBond and removeBond, missing permission is an error here; it is a
                // RuntimeException, for which the retry lambda in bind returns true.
                return Completable.error(RuntimeException("Need BLUETOOTH_CONNECT permission"))
            }
            return createBondWithTimeout(context, device, transport)
        }

        @SuppressLint("MissingPermission")
        private fun createBondWithTimeout(
            context: Context,
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) device: BluetoothDevice,
            transport: Int,
        ): Completable {
            // Bonding must finish within ten seconds; the timeout disposes the emitter, which
            // unregisters the receiver.
            return Completable.create { emitter ->
                safeCreateBond(context, device, transport, emitter)
            }.timeout(10, TimeUnit.SECONDS)
        }

        @SuppressLint("MissingPermission")
        private fun waitProfileConnected(
            profileProxy: BluetoothProfile,
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) device: BluetoothDevice,
        ): Completable {
            // Checking once up front skips the first 500 ms polling delay when already connected.
            val state = profileProxy.getConnectionState(device)
            Timber.tag(TAG).i("profileConnectionState(%s): %d", device.address, state)

            if (state == BluetoothProfile.STATE_CONNECTED) {
                return Completable.complete()
            }

            // Polls every 500 ms, so at most about 20 polls fit before the ten-second timeout.
            // Losing the bond throws IllegalStateException, which the retry lambda in
            // bindConnectWithRetry returns false for.
            return Observable.interval(500, TimeUnit.MILLISECONDS)
                .map {
                    if (device.bondState != BluetoothDevice.BOND_BONDED) {
                        throw IllegalStateException("Bond lost during profile connection for ${device.address}")
                    }
                    profileProxy.getConnectionState(device)
                }
                .doOnNext { state ->
                    Timber.tag(TAG).d("polling profileState(%s): %d", device.address, state)
                }
                .filter { it == BluetoothProfile.STATE_CONNECTED }
                .firstElement()
                .ignoreElement()
                .timeout(10, TimeUnit.SECONDS)
        }

        @SuppressLint("MissingPermission")
        private fun ensureProfileConnected(
            device: BluetoothDevice,
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) profile: BluetoothProfile,
        ): Completable {
            // Deferred so the first check runs only after the bond step completes, not when the
            // chain is assembled.
            return Completable.defer {
                waitProfileConnected(profile, device)
            }
        }

        @SuppressLint("MissingPermission")
        private fun safeCreateBond(
            context: Context,
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT) device: BluetoothDevice,
            transport: Int,
            emitter: CompletableEmitter,
        ) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                        val changedDevice =
                            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        // Matches by address string rather than BluetoothDevice equality.
                        if (changedDevice?.address == device.address) {
                            val state = intent.getIntExtra(
                                BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.BOND_NONE
                            )
                            Timber.tag(TAG).i("bondStateChanged(%s) state:%d", device.address, state)
                            // BOND_NONE fails with IllegalStateException; a broadcast missing the
                            // state extra defaults to BOND_NONE and fails too. BONDING is ignored
                            // and the wait continues.
                            if (state == BluetoothDevice.BOND_NONE) {
                                emitter.onError(IllegalStateException("Bond failed for ${device.address}"))
                            } else if (state == BluetoothDevice.BOND_BONDED) {
                                emitter.onComplete()
                            }
                        }
                    }
                }
            }
            context.registerReceiver(
                receiver,
                IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            )
            emitter.setCancellable {
                unregisterBondWaitReceiver(context, receiver)
            }

            val bondState = device.bondState
            // A bond already in progress is awaited via the receiver instead of calling createBond
            // again.
            if (bondState == BluetoothDevice.BOND_BONDING) {
                Timber.tag(TAG).i("createBond(%s) already bonding, waiting", device.address)
            } else if (bondState == BluetoothDevice.BOND_BONDED) {
                emitter.onComplete()
            } else {
                val result = BondHelper.createBond(device, transport)
                Timber.tag(TAG).i("createBond(%s) result:%b", device.address, result)
                // A false result fails at once rather than waiting for the timeout; the isDisposed
                // check skips emitters that are already gone.
                if (!result && !emitter.isDisposed) {
                    emitter.onError(RuntimeException("createBond false for ${device.address}"))
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun bindConnectWithRetry(
            context: Context,
            device: BluetoothDevice,
            adapter: BluetoothAdapter,
            profile: Int,
            transport: Int,
        ): Completable {
            if (!hasConnectPermission(context)) {
                Timber.tag(TAG).i("bindConnect(%s) no permission", device.address)
                return Completable.error(RuntimeException("Need BLUETOOTH_CONNECT permission"))
            }

            // Proxy acquisition gets three seconds; a proxy arriving after that timeout is closed
            // by the listener because its emitter is disposed. Each failed attempt goes to
            // CompletableRetryDelay, whose lambda returns false for IllegalStateException.
            return getProfileProxy(context, adapter, profile)
                .timeout(3, TimeUnit.SECONDS)
                .flatMapCompletable { profileProxy ->
                    val bondState = device.bondState
                    val connectionState = profileProxy.getConnectionState(device)
                    Timber.tag(TAG).i(
                        "bindConnect(%s) bond:%d connection:%d",
                        device.address,
                        bondState,
                        connectionState
                    )

                    // Only a device that is both bonded and connected skips all work.
                    val completable = when {
                        // Already connected
                        bondState == BluetoothDevice.BOND_BONDED &&
                                connectionState == BluetoothProfile.STATE_CONNECTED -> {
                            Completable.complete()
                        }

                        else -> {
                            // Example: bond BONDED with connection DISCONNECTED removes the bond,
                            // creates it again and polls for the profile. A device reported
                            // connected but not bonded skips removal and is bonded directly.
                            val removeBondStep = if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                                removeBond(context, device)
                            } else {
                                Completable.complete()
                            }

                            removeBondStep
                                .andThen(createBondWithTimeout(context, device, transport))
                                .andThen(ensureProfileConnected(device, profileProxy))
                        }
                    }

                    // The proxy is closed when each attempt completes, fails or is disposed, and a
                    // retry fetches a fresh one.
                    completable.doFinally {
                        adapter.closeProfileProxy(profile, profileProxy)
                    }
                }
                .retryWhen(CompletableRetryDelay(3, 750) { it !is IllegalStateException })
        }
    }
}
