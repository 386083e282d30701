/*
 * Hands any Int reply to a turn-off-camera request to onSuccess, leaving its meaning to the
 * caller, and calls onFail for a non-Int reply or a timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

/**
 * turn off camera
 */
class TurnOffCameraCallback(val onSuccess: (value: Int) -> Unit, val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "turnOffCamera ====$result")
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
