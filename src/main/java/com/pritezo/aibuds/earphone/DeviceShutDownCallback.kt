/*
 * Logs the reply to a shutdown request and does nothing else.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class DeviceShutDownCallback : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "deviceShutUp====$result")
    }

    /**
     * A timeout is ignored, with no log and no callback.
     */
    override fun onTimeout(request: Request) {
    }
}
