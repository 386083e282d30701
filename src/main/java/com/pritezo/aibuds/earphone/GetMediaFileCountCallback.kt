/*
 * Forwards a media file count query's Int reply to onSuccess and sends any other reply or a
 * timeout to onFail.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class GetMediaFileCountCallback(private val onSuccess: (count: Int) -> Unit, private val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("AbMate#Manager", "getMediaFileCount ==== $result")
        // A count of 0 is still an Int and goes to onSuccess, not onFail.
        if (result is Int) {
            onSuccess.invoke(result)
        } else onFail.invoke()
    }

    override fun onTimeout(request: Request) {
        onFail.invoke()

    }
}
