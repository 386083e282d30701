/*
 * Logs each outcome of a limit-time request under the tag setLimitTime---- and then passes it on.
 * Any completed reply calls onSuccess, with its value ignored, and a timeout calls onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetLimitTimeLogCallback(
    private val onSuccess: () -> Unit,
    private val onFail: () -> Unit
) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("setLimitTime----", "success---$result")
        onSuccess()
    }

    override fun onTimeout(request: Request) {
        Log.d("setLimitTime----", "onTimeout---")
        onFail()
    }
}
