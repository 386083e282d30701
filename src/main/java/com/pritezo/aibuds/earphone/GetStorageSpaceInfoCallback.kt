/*
 * Turns a storage info query's reply into a yes or no sent to onSuccess: true when the reply
 * equals 0, false otherwise; only a timeout reaches onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.google.gson.Gson

class GetStorageSpaceInfoCallback(private val onSuccess: (isSuccess: Boolean) -> Unit, private val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        // Gson serializes the reply for the log, and a null reply prints as "null".
        Log.d("AbMate#Manager", "getStorageSpaceInfo ====" + Gson().toJson(result))
        // Only a boxed Int equal to 0 matches, since the comparison is equals on Any?.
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
