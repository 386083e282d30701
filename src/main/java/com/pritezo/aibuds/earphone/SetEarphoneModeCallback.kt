/*
 * Only logs an earphone mode request's outcome, true on completion whatever the result and false
 * on timeout; nothing is reported back.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetEarphoneModeCallback: DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Log.d("setEarphoneMode--","true")
    }

    override fun onTimeout(request: Request) {
        Log.d("setEarphoneMode--","false")
    }
}
