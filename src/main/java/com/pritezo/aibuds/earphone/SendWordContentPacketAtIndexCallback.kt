/*
 * Drives a chunked word send one packet at a time: each successful reply asks the manager to send
 * the next chunk with a new callback, until the last chunk reports true.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request

class SendWordContentPacketAtIndexCallback(
    private val index: Int,
    private val chunks: List<String>,
    private val onResult: (Boolean) -> Unit,
    private val manager: ABMateManager,
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Log.d("sendIndex--", "packet $index/${chunks.size} result=$result")
        val res = (result as Map<Byte, Boolean>)[2] ?: false
        // Any failed packet or timeout ends the chain with false, and later chunks are not sent.
        if (!res) {
            Log.w("AbMate#Manager", "sendWordContentInPackets failed at packet $index, result=$res")
            onResult(false)
            return
        }
        // With 3 chunks, index 2 is the last.
        if (index == chunks.size - 1) {
            onResult(true)
        } else {
            manager.sendWordContentPacketAtIndex(chunks, index + 1, onResult)
        }
    }

    override fun onTimeout(request: Request) {
        Log.d("sendWordRequest---", "packet $index timeout")
        onResult(false)
    }
}
