/*
 * Reports true for any completed language request, whatever its result holds, and false only on
 * timeout.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetAbMateLanguageCallback(
    private val onResult: (result: Boolean) -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        onResult(true)
    }

    override fun onTimeout(request: Request) {
        onResult(false)
    }
}
