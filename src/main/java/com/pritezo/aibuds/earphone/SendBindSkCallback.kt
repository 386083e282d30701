/*
 * Reports a bind reply through onSuccess: true when the result equals Int 0, false for anything
 * else including null; onFail runs only on timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendBindSkCallback(
    private val onSuccess: (result: Boolean) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("sendBindSK---", result.toString())
        if (result == 0) onSuccess.invoke(true) else onSuccess.invoke(
            false
        )
    }

    override fun onTimeout(request: Request) {
        Log.d("sendBindSK---", "timeout")
        onFail.invoke()
    }
}
