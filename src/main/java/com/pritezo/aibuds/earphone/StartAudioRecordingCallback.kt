/*
 * Handles the reply to a start-recording request. The reply is logged first, and an Int reply goes
 * to onSuccess unchanged. A non-Int or null reply and a timeout both call onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class StartAudioRecordingCallback(
    private val onSuccess: (audioId: Int) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "startAudioRecording ====$result")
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
