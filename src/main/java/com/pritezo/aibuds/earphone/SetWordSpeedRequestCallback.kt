/*
 * Treats the reply to a word-speed request as a map from Byte to Boolean. The request succeeds
 * only when the entry under key 10 is true.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetWordSpeedRequestCallback(
    private val onSuccess: (autoOn: Int) -> Unit,
    private val onFail: () -> Unit
) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("setSpeed--", "$result")
        val get = (result as Map<Byte, Boolean>)[10.toByte()] ?: false
        // A missing key counts as false and calls onFail. On success, onSuccess always receives 0,
        // not a value from the reply.
        if (get) {
            onSuccess(0)
        } else {
            onFail()
        }
    }

    override fun onTimeout(request: Request) {
        onFail()
    }

}
