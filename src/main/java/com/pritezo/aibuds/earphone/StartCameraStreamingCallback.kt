/*
 * Handles the reply to a camera-streaming request. Each reply is logged, and only a String reply
 * is passed to onSuccess. Any other type, null, or a timeout calls onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class StartCameraStreamingCallback(
    private val onSuccess: (wifiInfo: String) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "startCameraStreaming ====$result")
        if (result is String) {
            onSuccess(result)
        } else {
            onFail()
        }

    }

    override fun onTimeout(request: Request) {
        onFail()
    }
}
