/*
 * Handles the reply to a word send request: if the device accepts it, the word's content follows,
 * chunked or whole by its UTF-8 size against maxMtu; otherwise onResult gets false.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendWordRequestCallback(
    private val word: String,
    private val maxMtu: Int,
    private val manager: ABMateManager,
    private val onResult: (success: Boolean) -> Unit
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("sendWord---", "$result---${word.length}---$maxMtu")
        // Acceptance is read from byte key 1 of the reply map; a missing key means false.
        val res = (result as Map<Byte, Boolean>)[1] ?: false
        if (res) {
            // Words within 10 of maxMtu go in packets; with maxMtu 100, 90 UTF-8 bytes are chunked,
            // 89 sent whole.
            if (word.toByteArray(Charsets.UTF_8).size >= maxMtu - 10) {
                manager.sendWordContentInPackets(word, maxMtu, onResult)
            } else {
                // onResult is handed on, so the content step reports the final outcome.
                manager.sendWordContent(word, onResult)
            }
        } else {
            onResult(false)
        }
    }

    override fun onTimeout(request: Request) {
        Log.d("sendWord---", "onTimeout")
        onResult(false)
    }
}
