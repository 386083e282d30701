/*
 * Reports a reset request to an optional listener: true once any reply arrives, and false on
 * timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

/**
 * When onResult is null, only the log lines run.
 */
class EarPhoneResetCallback(private val onResult: ((Boolean) -> Unit)?) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("earPhoneReset--", true.toString() + "")
        // The reply's content is not examined, so any completion counts as success.
        onResult?.invoke(true)
    }

    override fun onTimeout(request: Request) {
        Log.d("earPhoneReset--", false.toString() + "")
        onResult?.invoke(false)
    }
}
