/*
 * Bonds the connector's device over Bluetooth as a pre-connect step. The work is deferred, so it
 * runs on each subscription. It does nothing when AbMateSDK.BLE_CONNECTION is false. It fails with
 * UnexpectedStateException when the connect permission or the adapter is missing, and otherwise
 * delegates to BondProfileHelper.bind.
 */
package com.pritezo.wearkit.abmate.internal.builtin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.base.connector.BaseConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.BondProfileHelper
import io.reactivex.rxjava3.core.Completable

internal class CreateBondOperation(
    private val context: Context,
    private val adapter: BluetoothAdapter?
) : BaseConnector.PreConnectedOperation<BaseConnection> {

    override fun execute(
        connector: BaseConnector<out BaseConnection>,
        connection: BaseConnection
    ): Completable {
        // Deferring means the flag, the permission and the adapter are read when the Completable
        // is subscribed, not when execute is called.
        return Completable.defer {
            if (!AbMateSDK.BLE_CONNECTION) {
                return@defer Completable.complete()
            }
            val adapter = this.adapter
            if (hasConnectPermission()) {
                if (adapter == null) {
                    return@defer Completable.error(UnexpectedStateException("adapter is null"))
                }
                // If the connector has no device, the step completes without bonding.
                connector.device?.let { device ->
                    BondProfileHelper.bind(context, adapter, device, 1)
                        .mapError {
                            // Only IllegalStateException is wrapped, so it carries the
                            // InterruptedConnectionException marker; other errors pass through
                            // unchanged.
                            if (it is IllegalStateException) {
                                UnexpectedStateException(cause = it)
                            } else {
                                it
                            }
                        }
                } ?: Completable.complete()
            } else {
                Completable.error(UnexpectedStateException("Need BLUETOOTH_CONNECT permission"))
            }
        }
    }

    private fun hasConnectPermission(): Boolean {
        // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so this check always
        // passes.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }
}
