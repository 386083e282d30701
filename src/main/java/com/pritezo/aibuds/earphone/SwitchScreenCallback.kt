/*
 * Reports true for any reply to a switch-screen request, ignoring its content, and false only on
 * timeout.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

/**
 * SwitchScreenCallback
 */
class SwitchScreenCallback(private val onResult: (Boolean) -> Unit) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        onResult(true)
    }

    override fun onTimeout(request: Request) {
        onResult(false)
    }
}
