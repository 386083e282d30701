/*
 * Calls onSuccess when an AI record state reply equals Int 0, and onFail for any other result or a
 * timeout, so onFail covers both refusal and no reply.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetAIRecordStateCallback(
    private val onSuccess: () -> Unit,
    private val onFail: () -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("abMateAIRecord1---", result.toString())
        if (result == 0) onSuccess.invoke() else onFail.invoke()
    }

    override fun onTimeout(request: Request) {
        Log.d("abMateAIRecord2---", "onTimeout")
        onFail.invoke()
    }

}
