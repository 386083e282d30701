/*
 * Handles the reply to a start-OTA request. Each reply is logged, and any Int reply, zero or not,
 * goes to onSuccess. A non-Int or null reply and a timeout both call onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class StartOtaCallback(
    private val onSuccess: (channelMode: Int) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "startOta ====$result")
        if (result is Int) {
            onSuccess(result)
        } else {
            onFail()
        }
    }

    override fun onTimeout(request: Request) {
        onFail()
    }
}
