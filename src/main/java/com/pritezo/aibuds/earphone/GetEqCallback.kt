/*
 * Only logs the reply or the timeout of an EQ query; the value is not handed to any caller.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class GetEqCallback : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        // The reply appears only in this log line.
        Log.d("AbMate#Manager", "getEq===$result")
    }

    override fun onTimeout(request: Request) {
        Log.d("AbMate#Manager", "getEq===onTimeout")
    }
}
