/*
 * Passes any Int reply from a start-video-recording request to onSuccess unchanged, whatever its
 * value, and a non-Int reply or a timeout calls onFail with no details.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class StartVideoRecordingCallback(val onSuccess: (value: Int) -> Unit, val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "startVideoRecording ====$result")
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
