/*
 * Maps the reply to an app infrared code request onto onSuccess(true) for result 0 and
 * onSuccess(false) otherwise, and calls onFail on timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendAppInfraredCodeCallback(
    private val onSuccess: (result: Boolean) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        // Result 0 must be a boxed Int to match; null also yields false.
        if (result == 0) onSuccess.invoke(true) else onSuccess.invoke(false)
        Log.d("sendAppInfraredCode---", result.toString())
    }

    override fun onTimeout(request: Request) {
        onFail.invoke()
        Log.d("sendAppInfraredCode---", "timeOut")
    }
}
