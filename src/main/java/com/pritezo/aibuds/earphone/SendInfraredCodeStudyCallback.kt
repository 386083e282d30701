/*
 * Reports an infrared code study reply through onSuccess, true for result 0 and false otherwise,
 * and calls onFail on timeout, logging after each callback.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendInfraredCodeStudyCallback(
    private val onSuccess: (result: Boolean) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        if (result == 0) onSuccess.invoke(true) else onSuccess.invoke(false)
        Log.d("infraredCodeStudy---", result.toString())
    }

    override fun onTimeout(request: Request) {
        onFail.invoke()
        Log.d("infraredCodeStudy---", "timeOut")
    }
}
