/*
 * Turns a version request's reply into a yes or no sent to onSuccess: true when the reply equals
 * 0, false otherwise; only a timeout reaches onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class GetCoprocessorVersionCallback(private val onSuccess: (isSuccess: Boolean) -> Unit, private val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "getCoprocessorVersion ====$result")
        // Comparing Any? with 0 uses equals, so only a boxed Int 0 matches; a Long 0 or Byte 0
        // gives false.
        if (result == 0) {
            onSuccess.invoke(true)
        } else {
            onSuccess.invoke(false)
        }
    }

    override fun onTimeout(request: Request) {
        onFail.invoke()
    }
}
