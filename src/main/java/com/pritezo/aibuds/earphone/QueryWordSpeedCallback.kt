/*
 * Checks a speed query's reply map for key 10 holding true, then calls onSuccess with 0, or calls
 * onFail otherwise.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class QueryWordSpeedCallback(private val onSuccess: (speed: Int) -> Unit, private val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("speed--", result.toString() + "")
        // The safe cast makes a null or non-map reply yield false, and speed holds that flag
        // rather than a speed value.
        val speed = (result as? Map<*, *>)?.get(10.toByte()) == true
        if (speed) {
            // onSuccess always receives 0, never a value read from the reply.
            onSuccess.invoke(0)
        } else {
            onFail.invoke()
        }
    }


    override fun onTimeout(request: Request) {
        Log.d("speed--", "onTimeout")
        onFail.invoke()
    }
}
