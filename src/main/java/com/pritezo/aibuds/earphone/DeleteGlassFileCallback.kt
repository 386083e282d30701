/*
 * Passes a delete request's Int reply to onSuccess and reports a timeout to onFail as -1.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class DeleteGlassFileCallback(
    private val onSuccess: (obj: Int) -> Unit,
    private val onFail: (act: Int) -> Unit
) :
    DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        // Every reply goes to onSuccess, including nonzero codes.
        onSuccess.invoke(result as Int)
    }
    override fun onTimeout(request: Request) {
        onFail.invoke(-1)
    }
}
