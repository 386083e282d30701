/*
 * Logs the outcome of a retry-authenticate request, either its result or a timeout, and passes
 * nothing back to any caller.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class RetryAuthenticateCallback: DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("retryAuthenticate---", result.toString())
    }

    override fun onTimeout(request: Request) {
        Log.d("retryAuthenticate---", "onTimeout")
    }
}
