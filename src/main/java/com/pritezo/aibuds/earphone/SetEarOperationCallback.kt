/*
 * Reports whether the reply map to an ear operation request holds an entry for the given key type.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SetEarOperationCallback(
    private val keyType:Int,
    private val onResult: (result:Boolean) -> Unit
): DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        // A result that is not a map calls neither onResult branch, so the caller hears nothing.
        if (result is Map<*, *>) {
            // Success means a non-null value under the key, so a stored false still reports true.
            val res = (result as Map<Byte, Boolean?>)[keyType.toByte()]
            if (res != null) {
                onResult.invoke(true);
                Log.d("keyResult----","1111111")
            } else {
                onResult.invoke(false)
                Log.d("keyResult----","2222222")
            }
        }
    }

    override fun onTimeout(request: Request) {
        onResult.invoke(false)
        Log.d("keyResult----","3333333")
    }
}
