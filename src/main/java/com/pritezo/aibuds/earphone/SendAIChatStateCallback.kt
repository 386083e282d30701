/*
 * Only logs the reply to an AI chat state request or its timeout; no caller is told of either
 * outcome.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendAIChatStateCallback: DeviceCommManager.RequestCallback{
    override fun onComplete(request: Request, result: Any?) {
        Log.d("sendAIChatState---", result.toString())
    }
    override fun onTimeout(request: Request) {
        Log.d("sendAIChatState---", "onTimeout")
    }
}
