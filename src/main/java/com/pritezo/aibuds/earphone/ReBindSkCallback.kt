/*
 * Reports a re-bind reply as a boolean through onSuccess, or calls onFail on timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class ReBindSkCallback(
    private val onSuccess: (result: Boolean) -> Unit,
    private val onFail: () -> Unit,
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("reBindSK---", result.toString())
        // Only a boxed Int 0 counts as success; null or a Long 0 reports false.
        if (result == 0) onSuccess.invoke(true) else onSuccess.invoke(
            false
        )
    }

    override fun onTimeout(request: Request) {
        Log.d("reBindSK---", "timeOut")
        onFail.invoke()
    }
}
