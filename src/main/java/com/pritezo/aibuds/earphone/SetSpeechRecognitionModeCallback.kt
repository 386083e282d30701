/*
 * Implements the request callback with empty handlers, so neither a reply nor a timeout has any
 * effect.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetSpeechRecognitionModeCallback : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
    }

    override fun onTimeout(request: Request) {

    }

}
