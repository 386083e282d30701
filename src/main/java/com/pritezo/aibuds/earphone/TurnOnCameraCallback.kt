/*
 * Forwards any Int reply to a turn-on-camera request to onSuccess, whatever its value, and calls
 * onFail for a non-Int reply or a timeout, logging both.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

/**
 * turn on camera
 */
class TurnOnCameraCallback(val onSuccess: (value: Int) -> Unit, val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("turnOnCamera====", "$result")
        if (result is Int) {
            onSuccess(result)
        } else {
            onFail()
        }
    }

    override fun onTimeout(request: Request) {
        Log.d("turnOnCamera====", "timeout")
        onFail()
    }
}
