/*
 * Calls hidden BluetoothDevice bond methods by reflection. createBond tries the overload that
 * takes a transport and falls back to the public createBond. removeBond and cancelBondProcess
 * share invoke, which logs any failure and returns false.
 */
package com.pritezo.wearkit.base.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Build
import timber.log.Timber

/**
 * Bond calls the platform keeps hidden (a transport for createBond, removeBond, cancelBondProcess),
 * reached by reflection; each gives false when the platform refuses.
 */
@SuppressLint("MissingPermission")
object BondHelper {

    @JvmStatic
    fun createBond(device: BluetoothDevice, transport: Int): Boolean {
        val hidden = runCatching {
            BluetoothDevice::class.java.getMethod("createBond", Int::class.javaPrimitiveType).invoke(device, transport) as Boolean
        }
        // Any failure of the reflective call, including the method itself throwing, falls back to
        // the public createBond, which ignores the transport.
        return hidden.getOrElse {
            Timber.w(it, "createBond(transport) unavailable on %d", Build.VERSION.SDK_INT)
            device.createBond()
        }
    }

    @JvmStatic
    fun removeBond(device: BluetoothDevice): Boolean = invoke(device, "removeBond")

    @JvmStatic
    fun cancelBondProcess(device: BluetoothDevice): Boolean = invoke(device, "cancelBondProcess")

    /**
     * A missing method, a thrown exception or a null or non-Boolean result all give false.
     */
    private fun invoke(device: BluetoothDevice, name: String): Boolean = runCatching {
        BluetoothDevice::class.java.getMethod(name).invoke(device) as Boolean
    }.onFailure { Timber.w(it, "%s failed", name) }.getOrDefault(false)
}
