/*
 * Maps the unbind reply to a flag: exactly 0 gives onSuccess(true), and any other value, including
 * null or a non-Int, gives onSuccess(false). Only a timeout calls onFail.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class UnBindSKCallback(val onSuccess: (value: Boolean) -> Unit, val onFail: () -> Unit) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        if (result == 0) {
            onSuccess(true)
        } else {
            onSuccess(false)
        }
    }

    override fun onTimeout(request: Request) {
        onFail()
    }
}
