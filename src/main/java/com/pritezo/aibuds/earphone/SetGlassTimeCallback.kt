/*
 * Turns the reply to a glass-time request into callbacks. Each reply is logged, an Int reply goes
 * to onSuccess as is, and any other reply, including null, calls onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetGlassTimeCallback(
    private val onSuccess: (baudRate: Int) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "setTime ====$result")
        if (result is Int) {
            onSuccess(result)
        } else {
            onFail()
        }

    }

    override fun onTimeout(request: Request) {

    }
}
