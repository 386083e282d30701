package com.pritezo.wearkit.base

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

/**
 * The phone's Bluetooth for the SDK: the adapter, its on/off state, and devices known by address
 * (cached so a connect needs no scan first).
 */
class BluetoothHelper private constructor(
    val application: Application,
    private val tag: String,
) {
    val bluetoothManager: BluetoothManager =
        application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    val bluetoothAdapter: BluetoothAdapter? get() = bluetoothManager.adapter

    val isAdapterEnabled: Boolean get() = runCatching { bluetoothAdapter?.isEnabled == true }.getOrDefault(false)

    private val cached = HashMap<String, BluetoothDevice>()
    private val adapterEnabled = BehaviorSubject.create<Boolean>()
    private var receiver: BroadcastReceiver? = null

    /** Keeps the device at [address] so [getDevice] finds it; false when the address is not valid. */
    fun addDeviceCached(address: String): Boolean {
        val adapter = bluetoothAdapter ?: return false
        if (!BluetoothAdapter.checkBluetoothAddress(address.uppercase())) return false
        synchronized(cached) { cached[address.uppercase()] = adapter.getRemoteDevice(address.uppercase()) }
        return true
    }

    /** The cached device at [address], else the adapter's; null without an adapter or a valid address. */
    fun getDevice(address: String): BluetoothDevice? {
        val key = address.uppercase()
        synchronized(cached) { cached[key] }?.let { return it }
        if (!BluetoothAdapter.checkBluetoothAddress(key)) return null
        return bluetoothAdapter?.getRemoteDevice(key)
    }

    /** Adapter on/off; with [replay] the current state comes first. */
    fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> {
        synchronized(this) {
            if (receiver == null) {
                adapterEnabled.onNext(isAdapterEnabled)
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            BluetoothAdapter.STATE_ON -> adapterEnabled.onNext(true)
                            BluetoothAdapter.STATE_OFF -> adapterEnabled.onNext(false)
                        }
                    }
                }.also { application.registerReceiver(it, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)) }
            }
        }
        val changes = adapterEnabled.distinctUntilChanged()
        return if (replay) changes else changes.skip(1)
    }

    fun release() {
        synchronized(this) {
            receiver?.let { runCatching { application.unregisterReceiver(it) } }
            receiver = null
        }
        synchronized(cached) { cached.clear() }
        Timber.tag(tag).i("BluetoothHelper released")
    }

    companion object {
        @JvmStatic
        fun newInstance(application: Application, tagPrefix: String): BluetoothHelper =
            BluetoothHelper(application, tagPrefix + "Bluetooth")
    }
}
