/*
 * Calls onSuccess whenever a glass brightness request completes, without checking the result, and
 * onFail when it times out.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetGlassBrightnessCallback(
    private val onSuccess: () -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        onSuccess.invoke()
    }

    override fun onTimeout(request: Request) {
        onFail.invoke()
    }

}
