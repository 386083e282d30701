/*
 * Logs the reply to an app record state request, then reports result 0 as true and any other value
 * as false through onSuccess; a timeout calls onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendAppRecordStateCallback(
    private val onSuccess: (result: Boolean) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("sendAppRecordState---", result.toString())
        if (result == 0) onSuccess.invoke(true) else onSuccess.invoke(false)
    }

    override fun onTimeout(request: Request) {
        Log.d("sendAppRecordState---", "onTimeout")
        onFail.invoke()
    }
}
