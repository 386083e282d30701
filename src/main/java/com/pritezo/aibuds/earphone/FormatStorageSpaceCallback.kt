/*
 * Hands an Int reply to onSuccess whatever its value, and sends a non-Int reply or a timeout to
 * onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class FormatStorageSpaceCallback(private val onSuccess: (code: Int) -> Unit, private val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "formatStorageSpace ====$result")
        // The code is passed on unchanged, so the caller decides which codes mean a successful
        // format.
        if (result is Int) {
            onSuccess.invoke(result)
        } else onFail.invoke()
    }

    override fun onTimeout(request: Request) {
        onFail.invoke()
    }
}
