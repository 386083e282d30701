/*
 * Reports the outcome of a glass-volume request. Any completed reply, whatever its value and even
 * null, calls onSuccess, and only a timeout calls onFail.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetGlassVolumeCallback(
    private val onSuccess: () -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        onSuccess()
    }

    override fun onTimeout(request: Request) {
        onFail()
    }

}
