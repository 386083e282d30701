/*
 * Reduces a work-mode request to one Boolean. The result is true on any completed reply, whatever
 * its value, and false on a timeout.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetWorkModeCallback(
    private val onResult: (result: Boolean) -> Unit
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        onResult(true)
    }

    override fun onTimeout(request: Request) {
        onResult(false)
    }
}
