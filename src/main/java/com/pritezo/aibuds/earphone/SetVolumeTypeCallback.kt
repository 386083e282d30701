/*
 * Only logs the outcome of a set-volume-type request under AbMate#Manager. The class takes no
 * callbacks, so neither the reply value nor a timeout reaches a caller.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetVolumeTypeCallback : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "setVolumeType====$result")
    }

    override fun onTimeout(request: Request) {
        Log.d("AbMate#Manager", "setVolumeType===onTimeout")
    }
}
