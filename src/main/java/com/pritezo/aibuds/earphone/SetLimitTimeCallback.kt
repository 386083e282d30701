/*
 * Reduces a limit-time request to two outcomes. Completion with any reply value calls onSuccess,
 * and a timeout calls onFail.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetLimitTimeCallback(
    private val onSuccess: () -> Unit,
    private val onFail: () -> Unit
) :
    DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        onSuccess()
    }

    override fun onTimeout(request: Request) {
        onFail()
    }
}
