/*
 * Logs the outcome of a music control request, tagged with the control byte; neither completion
 * nor timeout is passed back to any caller.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import timber.log.Timber

class ControlMusicCallback(private val controlType: Byte) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        // The format joins the reply text plus "--" with the control byte, so a reply of 1 for
        // control type 3 logs "1--3".
        Timber.tag("controlMusic====").d("%s%s", result.toString() + "--", controlType)
        Log.d("AbMate#Manager", "controlMusic====$result")
    }

    override fun onTimeout(request: Request) {
        Timber.tag("controlMusic====").d("onTimeout---$controlType")
        Log.d("AbMate#Manager", "controlMusic====onTimeout")
    }
}
