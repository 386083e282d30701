/*
 * Calls optional hooks for an AI service auth request: onSuccess on any completion regardless of
 * result, onFail on timeout; a null hook is skipped.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetAiServiceAuthedCallback(
    private val onSuccess: (() -> Unit)? = null,
    private val onFail: (() -> Unit)? = null
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        onSuccess?.invoke()
    }

    override fun onTimeout(request: Request) {
        onFail?.invoke()
    }
}
