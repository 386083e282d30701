package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetTranslateModeCallback(
    private val onSuccess: (channelMode: Int) -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {
    /**
     * Forwards the reply to onSuccess as the channelMode argument.
     */
    override fun onComplete(request: Request, result: Any?) {
        val channelMode = result as? Int
        if (channelMode != null) onSuccess(channelMode) else onFail()
    }

    /**
     * A timeout, like a reply that is not an integer, leads to onFail.
     */
    override fun onTimeout(request: Request) {
        onFail()
    }

}
