/*
 * Reads the success flag of a word content send from the reply map and reports it through a single
 * onResult, or reports false on timeout.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendWordContentCallback(
    private val onResult: (success: Boolean) -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("sendContent--", result.toString())
        // The integer literal is taken as the byte key 2; a missing key counts as false.
        val res = (result as Map<Byte, Boolean>)[2] ?: false
        if (res) {
            onResult(true)
        } else {
            onResult(false)
        }
    }

    override fun onTimeout(request: Request) {
        Log.d("sendContent--", "timeout")
        onResult(false)
    }
}
