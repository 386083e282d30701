/*
 * Only logs the outcome of a set-volume request under AbMate#Manager. The class takes no
 * callbacks, so neither the reply value nor a timeout reaches a caller.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetVolumeCallback : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "setVolumeValue===$result")
    }

    override fun onTimeout(request: Request) {
        Log.d("AbMate#Manager", "setVolumeValue===onTimeout")
    }
}
