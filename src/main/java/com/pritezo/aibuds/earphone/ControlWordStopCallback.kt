/*
 * Turns a stop request's reply into a result code for the caller: 0 on success, and -1 on failure
 * or timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class ControlWordStopCallback(private val onResult: (resultCode: Int) -> Unit) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("stop---", result.toString() + "")
        // Success needs key 2 of the reply map to hold true; an absent key counts the same as
        // false.
        val isSuccess = (result as Map<Byte, Boolean>)[2.toByte()] == true
        if (isSuccess) {
            onResult(0)
        } else {
            onResult(-1)
        }
    }

    override fun onTimeout(request: Request) {
        onResult(-1)
    }
}
