/*
 * Logs a glass resolution request's reply and reports true for any completion, whatever the
 * result, or logs and reports false on timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetGlassResolutionCallback(
    private val onResult: (result: Boolean) -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("resolution----", result.toString())
        onResult.invoke(true)
    }

    override fun onTimeout(request: Request) {
        Log.d("resolution----", "timeout")
        onResult.invoke(false)
    }

}
