/*
 * Reports true to onResult on any completion of an equalizer request, ignoring the result value,
 * and false on timeout.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetEqualizerCallback(
    private val onResult: (result: Boolean) -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        onResult.invoke(true)
    }

    override fun onTimeout(request: Request) {
        onResult.invoke(false)
    }

}
